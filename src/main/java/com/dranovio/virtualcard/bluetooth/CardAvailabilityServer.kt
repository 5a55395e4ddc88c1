/*
 * Offers one card over a Bluetooth RFCOMM service to one client at a time. start builds a snapshot
 * of the card, opens the service and loops on accept on the listener thread. Each admitted socket
 * goes to the single client thread, which runs serve. Two TransferScope levels share cancellation:
 * lifetime covers the whole server, each connection gets its own scope held in active, and data
 * polls both while blocking work runs. Results go out through Events, and stop or close cancels
 * both scopes and shuts the three executors down.
 */
package com.dranovio.virtualcard.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.PowerManager
import android.os.SystemClock

import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.data.CardJson

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

class CardAvailabilityServer(
    private val app: CardApplication,
    private val adapter: BluetoothAdapter,
    private val cardId: String,
    private val events: Events,
) : AutoCloseable {
    private val lifetime = TransferScope()
    /**
     * Holds at most one connection scope. The listener sets it with compareAndSet, and serve's
     * finally clears it only if it still holds that same scope.
     */
    private val active = AtomicReference<TransferScope?>(null)
    private val listener = Executors.newSingleThreadExecutor()
    private val client = Executors.newSingleThreadExecutor()
    /**
     * One timer thread runs the preparation timeout, busy-socket closes and watchdogs.
     * removeOnCancelPolicy drops cancelled tasks from the queue instead of keeping them until
     * their delay ends.
     */
    private val timers = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    private val budget = ConnectionBudget()
    private val store = CardTransferStore(app.cards, app.images, app.cacheDir)
    /**
     * The last snapshot, reused by snapshot while the card's JSON hash and image files still match
     * it.
     */
    private var cached: CardTransferStore.Snapshot? = null

    fun start() {
        // If the snapshot and the service are not ready within 60 seconds, the whole server is
        // cancelled and reported as fatal. Both paths below cancel this timer.
        val prepare = timers.schedule({
            lifetime.cancel(TransferScope.Reason.TIMEOUT)
            events.fatal("Tempo esgotado preparando o cartão. Verifique o armazenamento e tente novamente.")
        }, 60, TimeUnit.SECONDS)
        listener.execute {
            val result = runCatching {
                lifetime.phase(60)
                snapshot(lifetime)
                val server = lifetime.own(
                    adapter.listenUsingRfcommWithServiceRecord(
                        "ED Visit Card Oferta V1",
                        CardOfferProtocol.SERVICE_UUID,
                    )
                )
                app.bluetoothLog.event("HOST_LISTENING", "service=${CardOfferProtocol.SERVICE_UUID} scanMode=${adapter.scanMode}")
                prepare.cancel(false)
                events.ready()
                while (!lifetime.isCancelled) {
                    val socket = server.accept()
                    // A refused rate budget or a running transfer gets an immediate BUSY reply;
                    // connections are never queued.
                    if (!budget.allow(SystemClock.elapsedRealtime()) || active.get() != null) {
                        busy(socket)
                        continue
                    }
                    val connection = TransferScope()
                    // Claiming the slot with compareAndSet closes the window between the get above
                    // and this point.
                    if (!active.compareAndSet(null, connection)) {
                        busy(socket)
                        continue
                    }
                    connection.own(socket)
                    // If the client executor refuses the task, for example after stop shut it
                    // down, the claimed slot is freed and the error ends the accept loop.
                    try {
                        client.execute { serve(socket, connection) }
                    } catch (error: Throwable) {
                        connection.close()
                        active.compareAndSet(connection, null)
                        throw error
                    }
                }
            }
            prepare.cancel(false)
            // Errors after cancellation come from the server being stopped, so only other errors
            // are reported as fatal.
            if (!lifetime.isCancelled) result.exceptionOrNull()?.let { error ->
                app.bluetoothLog.failure("escuta contínua", error)
                events.fatal(BluetoothErrors.message("escuta contínua", null, error))
            }
        }
    }

    /**
     * lifetime owns the socket while BUSY is written, so stop can close it, and releases it
     * afterwards.
     */
    private fun busy(socket: BluetoothSocket) {
        lifetime.own(socket)
        // Closes the socket if the write stalls for 2 seconds, so a slow client cannot hold the
        // listener thread. On normal completion this timer is cancelled.
        val close = timers.schedule({ runCatching { socket.close() } }, 2, TimeUnit.SECONDS)
        try {
            // BUSY tells the rejected client the host is busy or rate-limited.
            DataOutputStream(socket.outputStream).apply { writeInt(CardOfferProtocol.BUSY); flush() }
        } catch (_: IOException) {
        } finally {
            close.cancel(false)
            lifetime.release(socket)
        }
        app.bluetoothLog.event("HOST_BUSY_OR_RATE_LIMIT")
    }

    // Runs the action on the IO executor while polling both scopes, so a cancellation interrupts the wait.
    private fun <T> data(scope: TransferScope, action: () -> T): T {
        // Checks again before the action, so a task that waited in the IO queue does not start
        // after cancellation.
        val task = FutureTask(Callable {
            scope.check()
            lifetime.check()
            action()
        })
        app.io.execute(task)
        while (true) {
            scope.check()
            lifetime.check()
            try {
                // Each wait lasts at most 200 ms, so the checks at the top of the loop notice a
                // cancelled scope within about that time.
                return task.get(200, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
            } catch (error: ExecutionException) {
                // Unwraps the failure so callers see the action's own exception, such as
                // SelectionFailure.
                throw error.cause ?: error
            }
        }
    }

    /**
     * Fails if the card has no slot or its image is missing. Runs through data, so a slow store
     * read can be cancelled.
     */
    private fun snapshot(scope: TransferScope): CardTransferStore.Snapshot = data(scope) {
        try {
            val card = app.cards.get(cardId)
            require(card.slot != null)
            require(!app.images.missing(card.card)) { "Imagem do cartão indisponível." }
            val utf8 = CardJson.encode(card.card).toByteArray(Charsets.UTF_8)
            val digest = CardProtocol.hash(utf8)
            val previous = cached
            // Reuses the cached snapshot only if its stored JSON hash equals the current encoding
            // and every image file still exists. Otherwise it builds a new one.
            previous?.takeIf { MessageDigest.isEqual(digest, it.header.jsonHash) && it.images.values.all(File::isFile) }
                ?: lifetime.own(store.snapshot(cardId)).also { current ->
                    cached = current
                    // The old snapshot is released only after the new one is owned and cached.
                    previous?.let(lifetime::release)
                    app.bluetoothLog.event("HOST_SNAPSHOT", "bytes=${current.header.total} images=${current.header.assets.size}")
                }
        } catch (error: Throwable) {
            // Failures during cancellation pass through unchanged. Others become SelectionFailure,
            // which serve treats as fatal.
            throw if (lifetime.isCancelled || scope.isCancelled) error else SelectionFailure(error)
        }
    }

    private fun serve(socket: BluetoothSocket, scope: TransferScope) {
        val started = SystemClock.elapsedRealtime()
        // Checked every second: the scope is cancelled with TIMEOUT once it passes the deadline
        // set by phase, or after 300 seconds in total.
        val watchdog = timers.scheduleWithFixedDelay({
            if (System.nanoTime() > scope.deadline || SystemClock.elapsedRealtime() - started > 300_000L) {
                scope.cancel(TransferScope.Reason.TIMEOUT)
            }
        }, 1, 1, TimeUnit.SECONDS)
        var stage = "cabeçalho"
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = app.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "edvc:bluetooth-transfer")
            // Held for 320 seconds, 20 seconds longer than the watchdog's 300-second cap.
            wakeLock.acquire(320_000L)
            scope.phase(15)
            val input = DataInputStream(socket.inputStream)
            val output = DataOutputStream(socket.outputStream)
            val request = CardOfferProtocol.request(input)
            app.bluetoothLog.event("HOST_REQUEST", "operation=${request.operation}")
            scope.phase(45)
            // Taken again for each connection, so edits to the card since the last transfer are
            // picked up.
            val content = snapshot(scope)
            // The cached header is shared, so each transfer gets its own transferId on a copy.
            val header = content.header.copy(transferId = UUID.randomUUID().toString())
            events.phase(if (request.operation == CardOfferProtocol.PROBE) "Consultando identificação…" else "Aguardando confirmação do interessado…")

            stage = "download"
            scope.phase(if (request.operation == CardOfferProtocol.PROBE) 10 else 60)
            var lastPercent = -1
            var sent = 0L
            val outcome = CardOfferProtocol.serve(
                request,
                CardOfferProtocol.Content(header, content.json, content.images),
                input,
                output,
                scope::check,
                { bytes ->
                    sent += bytes
                    scope.phase(30)
                    // Rounds down to a multiple of ten: 4,700 of 10,000 bytes gives 47, then 40. A
                    // phase update is sent only when that value changes.
                    val percent = ((sent * 100) / header.total).toInt() / 10 * 10
                    if (percent != lastPercent) {
                        lastPercent = percent
                        events.phase("Enviando cartão: $percent%")
                    }
                },
            ) {
                // Called once the content is sent and the host waits for the recipient's
                // confirmation.
                stage = "confirmação"
                scope.phase(60)
                events.phase("Aguardando gravação do destinatário…")
            }
            app.bluetoothLog.event("HOST_RESULT", "outcome=${outcome.name}")
            if (outcome == CardOfferProtocol.Outcome.DELIVERED) events.delivered()
        } catch (error: Throwable) {
            app.bluetoothLog.failure("host/$stage", error)
            // Only a card that is no longer available, a SecurityException, or Bluetooth being off
            // or unreadable stops the server. Other errors end just this connection.
            val unrecoverable = error is SelectionFailure || error is SecurityException || !runCatching { adapter.isEnabled }.getOrDefault(false)
            if (unrecoverable) events.fatal(if (error is SelectionFailure) error.message!! else BluetoothErrors.message(stage, scope.reason, error))
        } finally {
            watchdog.cancel(false)
            // Cancelling the scope and clearing active in this order lets the listener accept the
            // next client only after this connection has ended.
            scope.cancel(TransferScope.Reason.COMPLETE)
            runCatching { if (wakeLock?.isHeld == true) wakeLock.release() }
            active.compareAndSet(scope, null)
            if (!lifetime.isCancelled) events.phase("Disponível para o próximo destinatário")
        }
    }

    /**
     * Cancels the server scope and any running connection, then interrupts all three executors.
     * The server cannot be started again afterwards.
     */
    fun stop(reason: TransferScope.Reason) {
        lifetime.cancel(reason)
        active.get()?.cancel(reason)
        listener.shutdownNow()
        client.shutdownNow()
        timers.shutdownNow()
    }

    override fun close() = stop(TransferScope.Reason.SERVICE_STOPPED)

    /**
     * Callbacks may arrive from the listener, client or timer threads.
     */
    interface Events {
        fun ready()
        fun phase(text: String)
        fun delivered()
        fun fatal(message: String)
    }

    /**
     * An IOException whose message is shown to the user when the chosen card can no longer be
     * prepared.
     */
    private class SelectionFailure(cause: Throwable) : IOException(
        "O cartão escolhido não está mais disponível. Reabra-o e ative novamente.",
        cause,
    )
}
