/*
 * Exercises the Bluetooth card-exchange helpers under Robolectric by calling each one directly,
 * with no radio or socket involved. A shared card, its encoded JSON and a header built from that
 * JSON's size and hash form the valid baseline. Most checks copy that header with one field
 * changed, so each refusal is tied to that single field. Frames make round trips through the bytes
 * and reader helpers, which write into a memory buffer and read it back. transfers() finds
 * leftover bt-in- files so that payload reads can be checked for cleanup.
 */
package com.dranovio.virtualcard.bluetooth

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.refused
import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.domain.DigitalCard
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothRulesTest {
    private val app = Screens.app
    private val card = DigitalCard(name = "Ana Souza", company = "Loja da Ana")
    private val json = CardJson.encode(card).toByteArray()
    /**
     * The transfer id is random for each test instance, while size and hash come from json, so a
     * payload made of the unchanged json bytes reads back successfully.
     */
    private val header = CardProtocol.Header(UUID.randomUUID().toString(), card.id, card.name, card.company, json.size, CardProtocol.hash(json), emptyList())

    /**
     * Runs write against a DataOutputStream over a memory buffer and returns what was written;
     * reader turns those bytes back into an input, so frames make a round trip without a socket.
     */
    private fun bytes(write: (DataOutputStream) -> Unit) = ByteArrayOutputStream().also { write(DataOutputStream(it)) }.toByteArray()
    private fun reader(bytes: ByteArray) = DataInputStream(bytes.inputStream())
    /**
     * Lists cache files whose names start with bt-in-; orEmpty turns a null listing into an empty
     * list, so an absent directory counts as clean.
     */
    private fun transfers() = app.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("bt-in-") }

    @Test
    fun cardProtocolValidatesHeadersControlsAndPayloadHashes() {
        // A written header must read back equal, including its empty asset list.
        assertEquals(header, CardProtocol.readHeader(reader(bytes { CardProtocol.writeHeader(it, header) })))
        // Each check below changes one field of the valid header: a blank name, a zero JSON size,
        // a repeated asset, then an image one byte over IMAGE_LIMIT.
        refused("Resumo inválido.") { CardProtocol.validate(header.copy(name = " ")) }
        refused("JSON excede o limite ou hash inválido.") { CardProtocol.validate(header.copy(jsonSize = 0)) }
        val asset = CardProtocol.Asset(UUID.randomUUID().toString(), 10, ByteArray(32))
        refused("Manifesto inválido.") { CardProtocol.validate(header.copy(assets = listOf(asset, asset))) }
        refused("Imagem excede o limite ou manifesto inválido.") { CardProtocol.validate(header.copy(assets = listOf(asset.copy(size = CardProtocol.IMAGE_LIMIT + 1)))) }
        // A buffer of eight zero bytes is refused as an incompatible service or version instead of
        // being parsed as a header.
        refused("Serviço ou versão incompatível.") { CardProtocol.readHeader(reader(ByteArray(8))) }
        // An ACCEPT control written for a different random transfer id is refused when read
        // against header.transferId, so a reply only counts for its own transfer.
        refused("Resposta de transferência inválida.") {
            CardProtocol.control(reader(bytes { CardProtocol.control(it, CardProtocol.ACCEPT, UUID.randomUUID().toString()) }), header.transferId)
        }
        // Overwriting byte 3 keeps the length equal to jsonSize, so only the SHA-256 comparison
        // can catch the change.
        val tampered = json.copyOf().also { it[3] = 'x'.code.toByte() }
        refused("SHA-256 não confere.") { CardProtocol.readPayload(tampered.inputStream(), header, app.cacheDir) }
        // Only the first 10 bytes arrive, so the stream ends early and the failure is an
        // EOFException rather than a refusal.
        assertThrows(EOFException::class.java) { CardProtocol.readPayload(json.copyOf(10).inputStream(), header, app.cacheDir) }
        // Neither failed read may leave a bt-in- file in the cache.
        assertTrue(transfers().isEmpty())
        // The untouched bytes decode to the card's JSON; use closes the payload, after which the
        // cache must be empty again.
        CardProtocol.readPayload(json.inputStream(), header, app.cacheDir).use { assertEquals(CardJson.encode(card), it.json) }
        assertTrue(transfers().isEmpty())
    }

    @Test
    fun offerFingerprintIgnoresTransferIdButServesChangeAsChanged() {
        // Only the transfer id differs, and the fingerprints stay byte-equal, so a repeated offer
        // of the same card is recognised as the same content.
        val same = header.copy(transferId = UUID.randomUUID().toString())
        assertTrue(CardOfferProtocol.fingerprint(header).contentEquals(CardOfferProtocol.fingerprint(same)))
        val edited = CardJson.encode(card.copy(company = "Loja Nova")).toByteArray()
        // The header carries the edited JSON's size and hash, so it describes the new content
        // consistently.
        val changed = header.copy(company = "Loja Nova", jsonSize = edited.size, jsonHash = CardProtocol.hash(edited))
        // The peer asks to FETCH while still holding the fingerprint of the old header.
        val request = CardOfferProtocol.Request(CardOfferProtocol.FETCH, CardOfferProtocol.fingerprint(header))
        val out = ByteArrayOutputStream()
        // serve compares the request fingerprint with the changed content; an empty reader stands
        // for the peer's input, and the answer goes into out.
        val outcome = CardOfferProtocol.serve(request, CardOfferProtocol.Content(changed, edited, emptyMap()), reader(ByteArray(0)), DataOutputStream(out))
        assertEquals(CardOfferProtocol.Outcome.CHANGED, outcome)
        // The answer starts with the CHANGED response and is followed by the new header, so the
        // peer reads the new summary from the same stream.
        val answer = reader(out.toByteArray())
        assertEquals(CardOfferProtocol.CHANGED, CardOfferProtocol.response(answer))
        assertEquals(changed, CardProtocol.readHeader(answer))
    }

    @Test
    fun transferStoreRefusesOwnIdsUnapprovedUpdatesAndManifestMismatch() {
        val store = CardTransferStore(app.cards, app.images, app.cacheDir)
        // Builds a payload whose header matches sent's id and body's size and hash, with no images
        // attached.
        fun payload(sent: DigitalCard = card, body: ByteArray = CardJson.encode(sent).toByteArray()) = CardProtocol.Payload(
            header.copy(cardId = sent.id, jsonSize = body.size, jsonHash = CardProtocol.hash(body)), String(body), emptyMap(), File(app.cacheDir, "unused"),
        )
        // The card names a logo while the payload carries no images, so the import is refused as a
        // manifest mismatch.
        refused("Manifesto não corresponde às imagens.") { store.import(payload(card.copy(logoId = UUID.randomUUID().toString())), false) }
        // The JSON text is altered after the header was made, so it no longer matches the header
        // and is refused.
        refused("JSON modificado.") { store.import(payload().let { CardProtocol.Payload(it.header, it.json.replace("Ana", "Bia"), emptyMap(), File("unused")) }, false) }
        // The first import stores the card. Importing it again is refused when the second argument
        // is false and allowed when it is true.
        assertEquals(card, store.import(payload(), false))
        refused("Atualização não autorizada.") { store.import(payload(), false) }
        assertEquals(card, store.import(payload(), true))
        // A card saved as an own card in slot 1 is refused even with approval, and that refusal is
        // an IllegalStateException carrying the own-UUID message.
        val own = DigitalCard(name = "Ana Souza", company = "Loja da Ana").also { app.cards.saveOwn(it, 1) }
        assertEquals("O UUID pertence a um cartão próprio.", assertThrows(IllegalStateException::class.java) { store.import(payload(own), true) }.message)
    }

    @Test
    fun availabilityStateAnswersOnlyItsCurrentToken() {
        val state = AvailabilityState()
        // The first begin returns a token; a second begin while that one is active returns null.
        val token = state.begin(card.id)!!
        assertNull(state.begin(UUID.randomUUID().toString()))
        // An update under an unknown token returns false.
        assertFalse(state.update("outro", phase = "X"))
        assertTrue(state.update(token, phase = "Disponível", ready = true, visible = true, delivered = true))
        // A failure and a stop under another token leave the session active, as the next assertion
        // shows.
        state.failure("ignorada")
        state.stop("outro")
        assertTrue(state.value.active)
        // A stop with the right token ends the session and the value equals the full expected
        // State, with the reason fim kept.
        state.stop(token, "fim")
        assertEquals(AvailabilityState.State(null, card.id, false, "Desativado", false, false, 1, "fim"), state.value)
        // After the stop, the old token no longer updates anything.
        assertFalse(state.update(token, delivered = true))
        // An uppercased copy of the card id makes begin throw IllegalArgumentException rather than
        // return null.
        assertThrows(IllegalArgumentException::class.java) { state.begin(card.id.uppercase()) }
    }

    @Test
    fun transferScopeClosesOwnedResourcesOnceAndKeepsFirstReason() {
        val closed = mutableListOf<String>()
        val scope = TransferScope()
        val first = scope.own(Closeable { closed += "first" })
        scope.own(Closeable { closed += "second" })
        // release closes first; the second release of first closes nothing more, so first appears
        // only once in closed.
        scope.release(first)
        scope.release(first)
        // cancel closes the remaining resource and records TIMEOUT; the later USER cancel leaves
        // that first reason in place.
        scope.cancel(TransferScope.Reason.TIMEOUT)
        scope.cancel(TransferScope.Reason.USER)
        assertEquals(listOf("first", "second"), closed)
        assertEquals(TransferScope.Reason.TIMEOUT, scope.reason)
        // After cancel, own closes the new resource at once and throws InterruptedIOException;
        // phase throws too.
        assertThrows(InterruptedIOException::class.java) { scope.own(Closeable { closed += "late" }) }
        assertThrows(InterruptedIOException::class.java) { scope.phase(10) }
        assertEquals("late", closed.last())
    }

    @Test
    fun connectionBudgetAllowsFortyAMinute() {
        val budget = ConnectionBudget()
        // Forty calls within one second are all allowed, and the forty-first at 2 000 ms is
        // refused. At 61 000 ms, a full 60 000 ms after the first call, a call is allowed again.
        assertTrue((0 until 40).all { budget.allow(1_000L + it) })
        assertFalse(budget.allow(2_000L))
        assertTrue(budget.allow(61_000L))
    }

    @Test
    fun bluetoothErrorsCheckReasonsBeforeTypesAndMaskDetails() {
        val io = IOException("falhou")
        // A foreground-service block, a TIMEOUT reason or a SERVICE_STOPPED reason decides the
        // message before the throwable's type does, so a SecurityException under SERVICE_STOPPED
        // still reads as an ended operation.
        assertTrue(BluetoothErrors.message("x", null, ForegroundServiceStartNotAllowedException("x")).startsWith("O Android bloqueou"))
        assertTrue(BluetoothErrors.message("conexão", TransferScope.Reason.TIMEOUT, io).startsWith("Tempo esgotado em conexão."))
        assertTrue(BluetoothErrors.message("x", TransferScope.Reason.SERVICE_STOPPED, SecurityException()).startsWith("Operação encerrada."))
        assertTrue(BluetoothErrors.message("x", null, SecurityException()).startsWith("Permissão Bluetooth indisponível."))
        // A plain IOException maps by stage: during consulta it becomes a connection failure,
        // during gravação an interrupted connection.
        assertTrue(BluetoothErrors.message("consulta", null, io).startsWith("Não foi possível conectar ao serviço."))
        assertTrue(BluetoothErrors.message("gravação", null, io).startsWith("Conexão interrompida em gravação"))
        // An IllegalArgumentException's own message is returned unchanged.
        assertEquals("Recusado.", BluetoothErrors.message("x", null, IllegalArgumentException("Recusado.")))
        // systemDetail replaces device addresses, UUIDs and content URIs with bracketed markers
        // and turns the line break into a space.
        assertEquals(
            "Falha [endereco] em [id] [uri] fim",
            BluetoothErrors.systemDetail("Falha 00:11:22:AA:bb:CC em ${UUID.randomUUID()} content://a/b\nfim"),
        )
        // Detail longer than 180 characters is cut to 180.
        assertEquals(180, BluetoothErrors.systemDetail("a".repeat(300)).length)
    }

    @Test
    fun discoveryIndexOnlyEverAddsFacts() {
        val index = BluetoothDiscoveryIndex()
        // services on an id that was never found returns null.
        assertNull(index.services("a", setOf(CardProtocol.SERVICE_UUID)))
        index.found("a", paired = true)
        index.services("a", setOf(CardProtocol.SERVICE_UUID))
        index.found("b", paired = false)
        // Adding the offer service keeps the earlier direct service, so both flags are true.
        assertEquals(BluetoothDiscoveryIndex.Entry("a", paired = true, direct = true, offer = true), index.services("a", setOf(CardOfferProtocol.SERVICE_UUID)))
        // A later found with paired false does not clear the earlier paired fact.
        assertEquals(BluetoothDiscoveryIndex.Entry("a", paired = true, direct = true, offer = true), index.found("a", paired = false))
        assertEquals(listOf("a", "b"), index.all().map { it.id })
    }

    @Test
    fun permissionPlanFollowsTheApiLevel() {
        // At API 30 the first call needs only fine location, while a call with false first and the
        // fourth argument left at its default needs nothing.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), BluetoothPermissionPlan.required(30, true, true, true))
        assertEquals(emptyList<String>(), BluetoothPermissionPlan.required(30, false, true))
        // From API 31, CONNECT and SCAN are listed instead of location; at 33 with the third
        // argument true, ADVERTISE and POST_NOTIFICATIONS follow in that order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), BluetoothPermissionPlan.required(31, false, false, true))
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS),
            BluetoothPermissionPlan.required(33, false, true, true),
        )
    }

    @Test
    fun diagnosticsRotateThe64KiBLogAndShareItsTail() {
        // The executor runs each write on the calling thread, so the files are complete before the
        // assertions read them.
        val log = BluetoothDiagnostics(app, Executor { it.run() })
        // 300 events of over 250 characters each add up to more than 75 000 characters, past the
        // 65 536-byte limit, so the log must have rotated into previous.log.
        repeat(300) { log.event("EVENTO", "n=$it " + "x".repeat(250)) }
        val folder = File(app.filesDir, "bluetooth_logs")
        assertTrue(File(folder, "previous.log").isFile)
        assertTrue(File(folder, "events.log").length() < 64 * 1024)
        // The line break inside the event text must come out as a space in the shared text.
        log.event("ULTIMO", "a\nb")
        val text = log.text().lines()
        assertEquals("ED Visit Card • diagnóstico Bluetooth", text.first())
        assertTrue(text.last().endsWith("ULTIMO a b"))
        // The shared text opens with a title line and holds at most 181 lines in all.
        assertTrue(text.size <= 181)
    }
}
