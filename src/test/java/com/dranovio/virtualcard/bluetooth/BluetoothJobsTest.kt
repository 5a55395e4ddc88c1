/*
 * Robolectric tests that drive the Bluetooth screens by button label against a scripted peer
 * phone. Each test first starts the peer's side of the exchange (its run block's result is read
 * later with get), then clicks through the screen. It waits with shows until an expected line
 * appears, then checks both what the peer got back and what app.cards now stores. The scenarios
 * cover a direct send, a receive that is accepted or refused in the consent dialog, browsing an
 * offer (probe, then download), the publishing service, sharing the diagnostic log, and discovery
 * confirmed by SDP.
 */
package com.dranovio.virtualcard.bluetooth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.click
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.ui.BluetoothActivity
import com.dranovio.virtualcard.ui.BluetoothAvailabilityActivity
import com.dranovio.virtualcard.data.CardJson
import java.util.UUID
import com.dranovio.virtualcard.data.IncomingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Every test runs with RecordingBluetoothAdapter installed as the adapter shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothAdapter::class])
class BluetoothJobsTest {
    /**
     * One sample card shared by all tests; each test decides whether to save it as an own card.
     */
    private val app = Screens.app
    private val card = DigitalCard(name = "Ana Souza", company = "Loja da Ana")

    /**
     * takeIf turns false into null, so Peer.until keeps waiting until the screen's lines contain
     * this exact text.
     */
    private fun shows(activity: Activity, text: String) = Peer.until { Screens.lines(activity.window.decorView).contains(text).takeIf { it } }

    @Test
    fun sendsOwnCardToPairedPhone() {
        val device = Peer.setUp()
        app.cards.saveOwn(card, 1)
        // The peer acts as the receiving phone: it reads the header, answers ACCEPT, reads the
        // payload, answers SAVED and returns the card JSON.
        val peer = Peer.outgoing(device, CardProtocol.SERVICE_UUID)
        val receiver = peer.run {
            val header = CardProtocol.readHeader(input)
            CardProtocol.control(output, CardProtocol.ACCEPT, header.transferId)
            val payload = CardProtocol.readPayload(input, header, app.cacheDir)
            CardProtocol.control(output, CardProtocol.SAVED, header.transferId)
            payload.use { it.json }
        }
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java, Intent().putExtra("card_id", card.id)).setup().get()
        click(screen, "Usar aparelhos pareados")
        // The device button's label is the paired phone's name and its status, joined by a line
        // break.
        click(screen, "Celular da Bia\nPareado — serviço ainda não confirmado")
        shows(screen, "Cartão salvo na carteira do destinatário.")
        // The peer must have received the same card that the screen sent.
        assertEquals(card.id, CardJson.decode(receiver.get()).id)
    }

    /** The sender's side of a direct transfer: header, then the card once accepted. */
    private fun sender(peer: Peer, sent: DigitalCard) = peer.run {
        val json = CardJson.encode(sent).toByteArray()
        val header = CardProtocol.Header(UUID.randomUUID().toString(), sent.id, sent.name, sent.company, json.size, CardProtocol.hash(json), emptyList())
        CardProtocol.writeHeader(output, header)
        val answer = CardProtocol.control(input, header.transferId)
        if (answer == CardProtocol.ACCEPT) {
            CardProtocol.writePayload(output, header, json, emptyMap())
            CardProtocol.control(input, header.transferId)
        } else answer
    }

    /**
     * The screen is put in receive mode before the sender connects, then the consent dialog is
     * answered with the chosen button.
     */
    private fun receive(accept: Boolean): Int {
        val device = Peer.setUp()
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        click(screen, "Receber cartão")
        val answer = sender(Peer.incoming(device, CardProtocol.SERVICE_UUID), card)
        // Waits until the consent dialog exists.
        val dialog = Peer.until { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        assertEquals("Aceitar cartão?", shadowOf(dialog).title)
        dialog.getButton(if (accept) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        shows(screen, if (accept) "Cartão salvo na Carteira Digital." else "Recebimento recusado.")
        return answer.get()
    }

    @Test
    fun receivesCardAcceptedInConsentDialog() {
        assertEquals(CardProtocol.SAVED, receive(accept = true))
        // An accepted card is stored as RECEIVED and equals the card that was sent.
        assertEquals(IncomingState.RECEIVED, app.cards.incomingState(card.id))
        assertEquals(card, app.cards.get(card.id).card)
    }

    @Test
    fun refusedCardIsNotSaved() {
        assertEquals(CardProtocol.REFUSE, receive(accept = false))
        // A refused card leaves nothing stored, so its state stays NEW.
        assertEquals(IncomingState.NEW, app.cards.incomingState(card.id))
    }

    /** The publishing phone answers one request for its offered card. */
    private fun publisher(device: android.bluetooth.BluetoothDevice, offered: DigitalCard) = Peer.outgoing(device, CardOfferProtocol.SERVICE_UUID).run {
        val json = CardJson.encode(offered).toByteArray()
        val header = CardProtocol.Header(UUID.randomUUID().toString(), offered.id, offered.name, offered.company, json.size, CardProtocol.hash(json), emptyList())
        CardOfferProtocol.serve(CardOfferProtocol.request(input), CardOfferProtocol.Content(header, json, emptyMap()), input, output)
    }

    @Test
    fun browsesOfferAndDownloadsIt() {
        val device = Peer.setUp()
        // Advertising the offer service UUID makes the device button offer "consultar cartão".
        shadowOf(device).setUuids(arrayOf(ParcelUuid(CardOfferProtocol.SERVICE_UUID)))
        val probe = publisher(device, card)
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java, Intent().putExtra("browse_offers", true)).setup().get()
        click(screen, "Usar aparelhos pareados")
        click(screen, "Celular da Bia\nServiço EDVC anunciado — consultar cartão")
        // After the probe only the header is shown; no JSON or images have been transferred yet.
        shows(screen, "Cartão identificado. Confira os dados e escolha baixar; ainda não foram recebidos JSON ou imagens.")
        // The publisher reports the probe as inspected, not delivered.
        assertEquals(CardOfferProtocol.Outcome.INSPECTED, probe.get())
        shows(screen, "Loja da Ana")

        // The shadow device is reset before the second publisher is started for the download.
        ShadowBluetoothDevice.reset()
        val download = publisher(device, card)
        click(screen, "Confirmar e baixar cartão")
        // After the download the publisher reports DELIVERED and the card is stored as RECEIVED.
        shows(screen, "Cartão salvo na Carteira Digital. O remetente continua disponível.")
        assertEquals(CardOfferProtocol.Outcome.DELIVERED, download.get())
        assertEquals(IncomingState.RECEIVED, app.cards.incomingState(card.id))
    }

    @Test
    fun publishesCardForProbeAndDownloadUntilStopped() {
        val device = Peer.setUp()
        app.cards.saveOwn(card, 1)
        val screen = Robolectric.buildActivity(BluetoothAvailabilityActivity::class.java, Intent().putExtra("card_id", card.id)).setup().get()
        Screens.settle()
        click(screen, "Ativar disponibilização")
        // The click only records a service start; the test builds the service from that intent and
        // runs startCommand itself.
        val service = Robolectric.buildService(CardAvailabilityService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Waits until the service reports that it is listening.
        Peer.until { app.availability.value.listening.takeIf { it } }

        val probe = Peer.incoming(device, CardOfferProtocol.SERVICE_UUID).run {
            // The probe asks, gets READY and a header, and accepts it without reading any payload.
            CardOfferProtocol.request(output, CardOfferProtocol.Request(CardOfferProtocol.PROBE))
            assertEquals(CardOfferProtocol.READY, CardOfferProtocol.response(input))
            CardProtocol.readHeader(input).also { CardProtocol.control(output, CardProtocol.ACCEPT, it.transferId) }
        }.get()
        assertEquals(card.name, probe.name)
        // After the probe the service goes back to waiting for the next recipient.
        Peer.until { (app.availability.value.phase == "Disponível para o próximo destinatário").takeIf { it } }

        val download = Peer.incoming(device, CardOfferProtocol.SERVICE_UUID).run {
            // The fetch names the card by the fingerprint of the header that was probed.
            CardOfferProtocol.request(output, CardOfferProtocol.Request(CardOfferProtocol.FETCH, CardOfferProtocol.fingerprint(probe)))
            assertEquals(CardOfferProtocol.READY, CardOfferProtocol.response(input))
            val header = CardProtocol.readHeader(input)
            CardProtocol.control(output, CardProtocol.ACCEPT, header.transferId)
            val json = CardProtocol.readPayload(input, header, app.cacheDir).use { it.json }
            CardProtocol.control(output, CardProtocol.SAVED, header.transferId)
            json
        }
        assertEquals(card, CardJson.decode(download.get()))
        // Only the download counts as delivered; the probe does not.
        Peer.until { (app.availability.value.delivered == 1).takeIf { it } }

        click(screen, "Desativar disponibilização")
        // The stop intent is delivered to the service by hand. Afterwards availability is inactive
        // and the service has stopped itself.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(app.availability.value.active)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun sharesDiagnosticLogThroughChooser() {
        Peer.setUp()
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        click(screen, "Compartilhar diagnóstico Bluetooth")
        Screens.settle()
        // The chooser carries the share intent in EXTRA_INTENT, and the report text is read from
        // that inner intent.
        val shared = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report must begin with its title line and include an ENV line with sdk=35.
        assertTrue(report, report.startsWith("ED Visit Card • diagnóstico Bluetooth\n") && report.contains(" ENV sdk=35"))
    }

    @Test
    fun discoveryFindsNewPhoneAndConfirmsItsServiceBySdp() {
        Peer.setUp()
        // With no bonded devices, only discovery can find the phone.
        shadowOf(Peer.adapter).setBondedDevices(emptySet())
        app.cards.saveOwn(card, 1)
        val screen = Robolectric.buildActivity(BluetoothActivity::class.java, Intent().putExtra("card_id", card.id)).setup().get()
        click(screen, "Buscar aparelhos")
        // The found phone has a name and a successful SDP fetch result.
        val found = Peer.adapter.getRemoteDevice("66:77:88:99:AA:BB").also {
            shadowOf(it).setName("Celular do Caio")
            shadowOf(it).setFetchUuidsWithSdpResult(true)
        }
        fun broadcast(intent: Intent) = app.sendBroadcast(intent).also { shadowOf(Looper.getMainLooper()).idle() }
        // Each broadcast is followed by idling the main looper, so the screen's receivers run
        // before the next check.
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        shows(screen, "[Botão] Celular do Caio\nDetectado — serviço ainda não confirmado")
        Peer.adapter.cancelDiscovery()
        // The end of discovery must trigger exactly one SDP fetch for the found phone.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(1, shadowOf(found).fetchUuidsWithSdpCount)
        // An ACTION_UUID result that lists the card service turns the device into a confirmed send
        // target.
        broadcast(Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
            .putExtra(BluetoothDevice.EXTRA_UUID, arrayOf<Parcelable>(ParcelUuid(CardProtocol.SERVICE_UUID))))
        shows(screen, "[Botão] Celular do Caio\nServiço EDVC anunciado — enviar")
    }
}
