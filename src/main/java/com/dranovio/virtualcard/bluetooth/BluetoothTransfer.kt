/*
 * Runs one Bluetooth RFCOMM card exchange per instance: sending a card, receiving one directly,
 * previewing an offered card, or downloading it. Each public entry point hands a block to run,
 * which executes it on a single worker thread and then always marks the scope complete and shuts
 * both executors down, so an instance serves exactly one transfer. Every step calls go, which
 * passes a time budget to the TransferScope; a watchdog thread cancels with TIMEOUT once
 * System.nanoTime passes scope.deadline. Blocking waits go through await, so scope.check runs
 * between them, and sockets, snapshots and receivers are registered with scope.own.
 */
package com.dranovio.virtualcard.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.data.IncomingState
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.io.use

/** Performs cancellable Bluetooth work without ever freezing the UI thread. */
class BluetoothTransfer(
    private val app: CardApplication,
    private val adapter: BluetoothAdapter,
    private val events: Events,
) {
    /**
     * Callbacks to the UI layer; every call in this class comes from the worker thread, so
     * implementations must switch threads themselves before touching views.
     */
    interface Events {
        /**
         * A percent of -1 means no percentage, as sent by go; only the progress callback passes a
         * real value.
         */
        fun status(message: String, percent: Int = -1)
        /** Asks the user whether the incoming card may be accepted. */
        fun consent(header: CardProtocol.Header, state: IncomingState): CompletableFuture<Boolean>
        /**
         * Only probe calls this, so the no-op default suits listeners that never preview offers.
         */
        fun offerFound(header: CardProtocol.Header, state: IncomingState) = Unit
        fun finished(message: String)
    }

    private val scope = TransferScope()
    private val worker = Executors.newSingleThreadExecutor()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val store = CardTransferStore(app.cards, app.images, app.cacheDir)
    /**
     * Plain field checked in run on the caller's thread; it makes a second run call fail with
     * IllegalStateException.
     */
    private var started = false
    /**
     * Name of the current step, written by go and used in logs and in the failure message built by
     * BluetoothErrors.
     */
    @Volatile private var phase = "início"

    val isCancelled get() = scope.isCancelled
    val cancelReason: TransferScope.Reason? get() = scope.reason
    /**
     * Only flags the scope; the worker notices at its next scope.check, so the transfer ends
     * shortly after rather than immediately.
     */
    fun cancel(reason: TransferScope.Reason = TransferScope.Reason.USER) {
        scope.cancel(reason)
    }

    /**
     * Each step gets its own budget in seconds, so a slow accept does not consume the budget of
     * later reads.
     */
    private fun go(name: String, seconds: Int, message: String) {
        phase = name
        scope.phase(seconds)
        app.bluetoothLog.event("CLIENT_PHASE", "phase=$name timeout=$seconds")
        events.status(message)
    }

    /**
     * Waits on a Future in short slices so cancellation stays responsive.
     */
    private fun <T> await(future: Future<T>): T {
        // A 60-second consent wait means about 300 slices of 200 ms, each preceded by scope.check,
        // so a cancel is seen within roughly 200 ms. ExecutionException is unwrapped so callers
        // and BluetoothErrors see the original cause.
        while (true) {
            scope.check()
            try { return future.get(200L, TimeUnit.MILLISECONDS) }
            catch (_: TimeoutException) { }
            catch (error: ExecutionException) { throw error.cause ?: error }
        }
    }

    /**
     * Runs the action on app.io while the worker waits in await, keeping the wait cancellable.
     */
    private fun <T> data(action: () -> T): T = await(
        FutureTask(action).also(app.io::execute)
    )

    /** Schedules a hard transfer deadline independently of protocol reads. */
    private fun run(action: () -> String) {
        check(!started)
        started = true
        // The watchdog only flags cancellation; the worker owns all I/O and
        // observes the cancellation at its own checkpoints.
        watchdog.scheduleWithFixedDelay(
            { if (System.nanoTime() > scope.deadline) scope.cancel(TransferScope.Reason.TIMEOUT) },
            1, 1, TimeUnit.SECONDS,
        )
        worker.execute {
            // runCatching catches any Throwable from setup or the action, so the cleanup and the
            // finished callback below run on success and failure alike.
            val result = runCatching {
                app.bluetoothLog.environment()
                val stateReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        app.bluetoothLog.event("BROADCAST", "action=${intent.action}")
                    }
                }
                val filter = IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                }
                ContextCompat.registerReceiver(
                    app, stateReceiver, filter, ContextCompat.RECEIVER_EXPORTED,
                )
                // Registering the unregistration with the scope ties the receiver's lifetime to
                // the transfer; runCatching ignores a failure if it is already unregistered.
                scope.own(Closeable { runCatching { app.unregisterReceiver(stateReceiver) } })
                action()
            }
            // Read before the COMPLETE cancel below, so it shows what stopped the transfer, such
            // as USER or TIMEOUT, and is null if nothing did.
            val reason = scope.reason
            result.exceptionOrNull()?.let { app.bluetoothLog.failure(phase, it) }
            // Marks the scope finished after success too, so later checks by any leftover task
            // fail.
            scope.cancel(TransferScope.Reason.COMPLETE)
            watchdog.shutdownNow()
            // shutdown lets this running task finish while refusing new work.
            worker.shutdown()
            app.bluetoothLog.event(
                "CLIENT_END",
                "phase=$phase success=${result.isSuccess} reason=${reason?.name ?: "none"}",
            )
            // On failure the user sees a message built from phase, reason and error; getOrThrow is
            // reached only on success and returns the block's final string.
            events.finished(
                result.exceptionOrNull()
                    ?.let { BluetoothErrors.message(phase, reason, it) }
                    ?: result.getOrThrow()
            )
        }
    }

    /**
     * Discovery is cancelled first, because an ongoing scan interferes with RFCOMM connects on
     * Android. The socket is registered with the scope before the blocking connect, so it is
     * already owned while connect waits.
     */
    private fun connect(device: BluetoothDevice, service: UUID): BluetoothSocket {
        go(
            "conexão", 75,
            "Conectando por RFCOMM seguro. Confirme o pareamento nos dois celulares, se solicitado.",
        )
        BluetoothAccess.cancelDiscovery(app, adapter)
        app.bluetoothLog.event(
            "CONNECT",
            "bond=${device.bondState} service=$service scan=${adapter.isDiscovering}",
        )
        return scope.own(device.createRfcommSocketToServiceRecord(service)).also {
            it.connect()
            app.bluetoothLog.event("CONNECTED", "service=$service")
        }
    }

    /**
     * The returned closure keeps its counters between calls and is fed byte counts as data moves.
     * Every call resets the phase budget to 30 seconds, so only a 30-second stall times out, while
     * the whole byte transfer is capped at 180 seconds.
     */
    private fun progress(header: CardProtocol.Header): (Int) -> Unit {
        var assigned = 0L
        var reported = 0L
        var loggedQuarter = -1
        val started = System.nanoTime()
        return { bytes ->
            assigned += bytes
            scope.phase(30)
            // Hard limit of three minutes for the whole byte transfer.
            if (System.nanoTime() - started > 180_000_000_000L) {
                scope.cancel(TransferScope.Reason.TIMEOUT)
                // check right after cancel throws inside this callback instead of waiting for the
                // next checkpoint.
                scope.check()
            }
            // Example: 500,000 of 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25 percent.
            val percent = (assigned * 100 / header.total).toInt()
            val now = System.nanoTime()
            // Status updates are throttled to one per 150 ms, except that the final chunk always
            // reports 100 percent.
            if (now - reported > 150_000_000L || assigned == header.total) {
                reported = now
                events.status("Transferindo cartão…", percent)
            }
            // Quarters 0 to 4 log one BYTES line each time the percentage crosses 25, 50, 75 and
            // 100.
            val quarter = percent / 25
            if (quarter != loggedQuarter) {
                loggedQuarter = quarter
                app.bluetoothLog.event("BYTES", "percent=$percent total=${header.total}")
            }
        }
    }

    /** Persists, then acknowledges to the sender. */
    private fun persist(
        payload: CardProtocol.Payload,
        updateApproved: Boolean,
        out: DataOutputStream,
    ) {
        // The import runs on app.io while the worker handles acknowledgement; use closes the
        // payload once the import ends, however it ends.
        val saved = FutureTask {
            payload.use {
                store.import(it, updateApproved, scope::check)
            }
        }
        // If the executor rejects the task it never runs, so the payload is closed here instead.
        try {
            app.io.execute(saved)
        } catch (error: Throwable) {
            payload.close()
            throw error
        }
        go("gravação", 60, "Validando imagens e salvando na carteira…")
        // The block waits for the import and rethrows its failure, so acknowledgement depends on
        // the card having been stored.
        CardOfferProtocol.acknowledge(out, payload.header.transferId, scope::check) {
            await(saved)
        }
        app.bluetoothLog.event("PERSISTED_AND_ACKNOWLEDGED")
    }

    /** Snapshots the card before any connection is opened. */
    fun send(id: String, device: BluetoothDevice) = run {
        go("preparação", 60, "Preparando cartão…")
        // The card is read and registered with the scope before any socket opens, so a missing
        // card fails without contacting the peer.
        val snapshot = data { scope.own(store.snapshot(id)) }
        val socket = connect(device, CardProtocol.SERVICE_UUID)
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        go("aceite", 75, "Aguardando o destinatário aceitar o cartão…")
        CardProtocol.writeHeader(output, snapshot.header)
        // Anything other than ACCEPT, including REFUSE, ends the send before any payload bytes are
        // written.
        if (CardProtocol.control(input, snapshot.header.transferId) !=
            CardProtocol.ACCEPT) throw IllegalArgumentException("Destinatário recusou o cartão.")
        go("transferência", 30, "Enviando cartão…")
        CardProtocol.writePayload(
            output, snapshot.header, snapshot.json, snapshot.images,
            scope::check, progress(snapshot.header),
        )
        go("confirmação", 60, "Aguardando confirmação de gravação…")
        // SAVED is the receiver's confirmation that the card was persisted, not merely received.
        if (CardProtocol.control(input, snapshot.header.transferId) !=
            CardProtocol.SAVED)
            throw IllegalArgumentException("Gravação não confirmada. Confira a carteira antes de reenviar.")
        "Cartão salvo na carteira do destinatário."
    }

    /** Waits for a direct sender and receives its card once the user accepts it. */
    fun receive(listening: () -> Unit) = run {
        // The 300-second budget matches the 300,000 ms accept timeout below.
        go("escuta", 300, "Aguardando remetente por até 5 minutos…")
        BluetoothAccess.cancelDiscovery(app, adapter)
        val server = scope.own(
            adapter.listenUsingRfcommWithServiceRecord("ED Visit Card", CardProtocol.SERVICE_UUID),
        )
        app.bluetoothLog.event(
            "DIRECT_LISTENING",
            "service=${CardProtocol.SERVICE_UUID} scanMode=${adapter.scanMode}",
        )
        // Called only once the server socket exists, so the UI can tell the sender to connect.
        listening()
        val socket = scope.own(server.accept(300_000))
        // The server socket is released after the first connection, so this receiver serves a
        // single sender.
        scope.release(server)
        app.bluetoothLog.event("DIRECT_ACCEPTED")
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        go("cabeçalho", 20, "Lendo identificação do cartão…")
        val header = CardProtocol.readHeader(input)
        val state = data { app.cards.incomingState(header.cardId) }
        go("aceite", 60, "Confirme o recebimento na tela.")
        // Short-circuit: a card the user owns is refused without asking.
        val accepted = state != IncomingState.OWN &&
            await(events.consent(header, state))
        // Checked after consent, so a cancel during the prompt is not answered with ACCEPT.
        scope.check()
        CardProtocol.control(output, if (accepted) CardProtocol.ACCEPT else CardProtocol.REFUSE, header.transferId)
        if (!accepted) throw IllegalArgumentException(
            if (state == IncomingState.OWN) "UUID pertence a um cartão próprio. Recebimento recusado."
            else "Recebimento recusado.",
        )
        go("transferência", 30, "Recebendo cartão…")
        val payload = CardProtocol.readPayload(
            input, header, app.cacheDir, scope::check,
            progress(header),
        )
        // A card already in the RECEIVED state is an update, and the user's consent above counts
        // as approving it.
        persist(payload, state == IncomingState.RECEIVED, output)
        "Cartão salvo na Carteira Digital."
    }

    /** Requests a preview of the offered card without downloading it. */
    fun probe(device: BluetoothDevice) = run {
        // connect sets its own phase, so nothing precedes it here.
        val socket = connect(device, CardOfferProtocol.SERVICE_UUID)
        go("consulta", 20, "Consultando o cartão disponibilizado…")
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        CardOfferProtocol.request(output, CardOfferProtocol.Request(CardOfferProtocol.PROBE))
        // Any status other than READY is reported as busy, and no header is read.
        if (CardOfferProtocol.response(input) != CardOfferProtocol.READY)
            throw IllegalArgumentException("Remetente ocupado. Tente consultar novamente em alguns instantes.")
        val header = CardProtocol.readHeader(input)
        CardProtocol.control(output, CardProtocol.ACCEPT, header.transferId)
        val state = data { app.cards.incomingState(header.cardId) }
        events.offerFound(header, state)
        app.bluetoothLog.event(
            "OFFER_PREVIEW",
            "bytes=${header.total} images=${header.assets.size} bucket=${state.name}",
        )
        "Cartão identificado. Confira os dados e escolha baixar; ainda não foram recebidos JSON ou imagens."
    }

    /** Downloads the exact preview selected by the user. Refuse silent drift. */
    fun download(
        device: BluetoothDevice,
        preview: CardProtocol.Header,
        updateApproved: Boolean,
    ) = run {
        val socket = connect(device, CardOfferProtocol.SERVICE_UUID)
        go("consulta", 20, "Verificando a versão escolhida…")
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        CardOfferProtocol.request(output, CardOfferProtocol.Request(
            CardOfferProtocol.FETCH,
            CardOfferProtocol.fingerprint(preview),
        ))
        // BUSY is rejected before reading a header; any other status other than READY still reads
        // the header and then fails as a changed card.
        val status = CardOfferProtocol.response(input)
        if (status == CardOfferProtocol.BUSY)
            throw IllegalArgumentException("Remetente ocupado. Tente novamente em alguns instantes.")
        val header = CardProtocol.readHeader(input)
        // The offer must match the previewed fingerprint byte for byte; MessageDigest.isEqual
        // compares them.
        if (status != CardOfferProtocol.READY ||
            !MessageDigest.isEqual(
                CardOfferProtocol.fingerprint(header),
                CardOfferProtocol.fingerprint(preview),
            )
        ) throw IllegalArgumentException("O cartão mudou. Consulte novamente antes de baixar.")
        val state = data { app.cards.incomingState(header.cardId) }
        go("aceite", 60, "Confirmando o download escolhido…")
        // A new card is accepted without asking; a card already RECEIVED needs updateApproved or
        // fresh consent; an OWN card is always refused.
        val accepted = state != IncomingState.OWN &&
            (state != IncomingState.RECEIVED || updateApproved || await(events.consent(header, state)))
        scope.check()
        CardProtocol.control(output, if (accepted) CardProtocol.ACCEPT else CardProtocol.REFUSE, header.transferId)
        if (!accepted) throw IllegalArgumentException(
            if (state == IncomingState.OWN) "UUID pertence a um cartão próprio. Nenhum dado foi substituído."
            else "Atualização recusada.",
        )
        go("transferência", 30, "Baixando cartão…")
        // Passing state == RECEIVED marks the import as an approved update of the stored copy.
        persist(CardProtocol.readPayload(
            input, header, app.cacheDir, scope::check, progress(header),
        ), state == IncomingState.RECEIVED, output)
        "Cartão salvo na Carteira Digital. O remetente continua disponível."
    }
}
