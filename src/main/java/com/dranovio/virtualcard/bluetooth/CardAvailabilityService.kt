/*
 * Runs a foreground service that publishes one card over Bluetooth Classic for as long as the user
 * allows it. A START intent validates the card id and checks permissions, notifications and the
 * adapter. It then claims a session token from app.availability, goes foreground, registers a
 * broadcast receiver and starts a CardAvailabilityServer whose callbacks are posted to the main
 * thread. The callbacks and the receiver update the shared availability state by token and refresh
 * the ongoing notification. Every exit path funnels into end, which runs once and stops the
 * service.
 */
package com.dranovio.virtualcard.bluetooth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.ui.BluetoothAvailabilityActivity

/**
 * Dono do ciclo de disponibilização. Roda em foreground `connectedDevice`; quando o Android
 * o destrói sem pedido, registra "O Android encerrou a disponibilização" (`onDestroy`).
 * Toda desautorização (botão, Bluetooth desligado, notificação bloqueada, falha fatal)
 * encerra com `stopSelf`.
 */
class CardAvailabilityService : Service() {

    /**
     * A non-null server means a publication is running; it is set only after start returns.
     */
    private var server: CardAvailabilityServer? = null
    /**
     * Session token returned by availability.begin; every state update and the final stop are
     * keyed by it.
     */
    private var token: String? = null
    /**
     * Lets onDestroy unregister the receiver only when registration actually happened.
     */
    private var registered = false
    /**
     * Set once by end; it makes end idempotent and blocks new starts and notification refreshes
     * afterwards.
     */
    private var stopping = false
    /**
     * elapsedRealtime of the last posted notification, used by the 4-second throttle in
     * updateNotice.
     */
    private var lastNotice = 0L
    /**
     * Server callbacks are posted here so they touch state and call end on the same thread as the
     * receiver and onStartCommand.
     */
    private val main = Handler(Looper.getMainLooper())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    // Any state other than STATE_ON ends publication, including the -1 default
                    // when the extra is missing.
                    if (state != BluetoothAdapter.STATE_ON) {
                        end("Bluetooth desligado. Disponibilização encerrada.", TransferScope.Reason.BLUETOOTH_OFF)
                    }
                }
                BluetoothAdapter.ACTION_SCAN_MODE_CHANGED -> {
                    val mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1)
                    app.bluetoothLog.event("HOST_VISIBILITY", "scanMode=$mode")
                    // Nothing is recorded before a token exists, so early broadcasts do not touch
                    // the shared state.
                    token?.let { app.availability.update(it, visible = mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) }
                    updateNotice(true)
                }
                else -> if (!notificationAllowed(this@CardAvailabilityService)) {
                    end("Notificações bloqueadas. Disponibilização encerrada.")
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP is handled before validation, so it works without a card id.
        if (intent?.action == STOP) { end(); return START_NOT_STICKY }
        val cardId = intent?.getStringExtra("card_id")
        if (intent?.action != START || cardId == null || !DigitalCard.validId(cardId)) {
            stopSelf(); return START_NOT_STICKY
        }
        // A repeated START while running or stopping is ignored and never switches cards.
        if (server != null || stopping) return START_NOT_STICKY
        // Each require or error throws into the catch, which logs and ends with a message. If
        // begin was never reached, token is null and end reports through availability.failure.
        try {
            require(BluetoothAccess.granted(this, BluetoothPermissionPlan.required(Build.VERSION.SDK_INT, false, true, true))) {
                "Permissões de Bluetooth/notificação ausentes."
            }
            require(notificationAllowed(this)) { "Autorize as notificações para disponibilizar com controle de encerramento." }
            val manager = getSystemService(BluetoothManager::class.java)
            val adapter = manager?.adapter ?: error("Bluetooth Classic indisponível.")
            require(adapter.isEnabled) { "Bluetooth desligado." }
            // begin returns null when another card is already being published.
            val session = app.availability.begin(cardId) ?: error("Já existe um cartão sendo disponibilizado. Encerre-o antes de trocar.")
            token = session
            // The channel is created before the first notification, and notificationAllowed later
            // reads its importance.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Disponibilização Bluetooth", NotificationManager.IMPORTANCE_LOW)
            )
            val opening = notification(this, cardId, "Preparando disponibilização Bluetooth…")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, opening, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            else @Suppress("DEPRECATION") startForeground(NOTICE, opening)
            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)
                    addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
                }
            }
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            registered = true
            app.bluetoothLog.environment()
            app.bluetoothLog.event("HOST_START", "notifications=true")
            // Each callback only acts when availability.update returns true for this session.
            val created = CardAvailabilityServer(app, adapter, cardId, object : CardAvailabilityServer.Events {
                override fun ready() {
                    main.post {
                        if (app.availability.update(session, phase = "Disponível", ready = true)) {
                            // A failing scanMode read counts as not discoverable.
                            val scanActive = runCatching { adapter.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE }
                                .getOrDefault(false)
                            app.availability.update(session, visible = scanActive)
                            updateNotice(true)
                        }
                    }
                }
                override fun phase(text: String) {
                    main.post {
                        // Only phases starting with "Disponível" force a refresh; other phase
                        // texts go through the throttle.
                        if (app.availability.update(session, phase = text)) updateNotice(text.startsWith("Disponível"))
                    }
                }
                override fun delivered() {
                    main.post {
                        if (app.availability.update(session, delivered = true)) updateNotice(true)
                    }
                }
                override fun fatal(message: String) {
                    // A fatal report ends the service only if the shared state still holds this
                    // session's token.
                    main.post { if (app.availability.value.token == session) end(message) }
                }
            })
            created.start()
            server = created
        } catch (error: Exception) {
            app.bluetoothLog.failure("ativação contínua", error)
            end(BluetoothErrors.message("ativação contínua", null, error))
        }
        return START_NOT_STICKY
    }

    /**
     * Skips when stopping, inactive or showing another session. Unforced refreshes are limited to
     * one per 4000 ms: after a post at 10000 ms, a call at 12500 is dropped and one at 14000
     * passes.
     */
    private fun updateNotice(force: Boolean = false) {
        val state = app.availability.value
        if (stopping || !state.active || state.token != token) return
        // The notification carries the stop control, so blocked notifications end publication
        // instead of running unseen.
        if (!notificationAllowed(this)) {
            end("Notificações bloqueadas. Disponibilização encerrada.")
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastNotice < 4_000) return
        lastNotice = now
        val visibility = if (state.discoverable) "Visível a novos aparelhos por tempo autorizado pelo Android."
        else "Para novos aparelhos, abra o app e renove a visibilidade; pareados podem consultar."
        try {
            getSystemService(NotificationManager::class.java).notify(
                NOTICE,
                notification(this, state.cardId!!, "${state.phase}. Confirmados: ${state.delivered}. $visibility"),
            )
        } catch (error: Exception) {
            // A failed notify is treated like blocked notifications and ends publication.
            app.bluetoothLog.failure("notificação", error)
            end("Notificação indisponível. Disponibilização encerrada.")
        }
    }

    /**
     * Runs its body once. It stops the server with the reason, then either releases the session
     * with the message or records a bare failure, and finally removes the notification and stops
     * the service.
     */
    private fun end(message: String? = null, reason: TransferScope.Reason = TransferScope.Reason.SERVICE_STOPPED) {
        if (stopping) return
        stopping = true
        app.bluetoothLog.event("HOST_STOP", "reason=${reason.name}")
        server?.stop(reason); server = null
        val current = token
        if (current != null) app.availability.stop(current, message)
        else if (message != null) app.availability.failure(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Reached without a prior end only when the system destroyed the service on its own.
        if (!stopping) end("O Android encerrou a disponibilização. Ative novamente quando desejar.")
        if (registered) runCatching { unregisterReceiver(receiver) }; registered = false
        // Drops pending posted callbacks so none run against a destroyed service.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    val app: CardApplication get() = application as CardApplication

    companion object {
        const val START = "com.dranovio.virtualcard.PUBLISH_CARD"
        const val STOP = "com.dranovio.virtualcard.STOP_PUBLISHING"
        const val CHANNEL = "edvc_bluetooth_availability"
        private const val NOTICE = 4201

        /**
         * False when app notifications are off or the channel's importance is NONE; a channel not
         * yet created gives null importance and counts as allowed.
         */
        fun notificationAllowed(context: Context): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (!manager.areNotificationsEnabled()) return false
            return manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        }

        /**
         * Used both as the stop button and as the delete intent, so dismissing the notification
         * also stops publication.
         */
        fun stopIntent(context: Context): PendingIntent = PendingIntent.getService(
            context,
            4202,
            Intent(context, CardAvailabilityService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        fun notification(
            context: Context,
            cardId: String,
            text: String,
        ): Notification {
            // Tapping the notification opens BluetoothAvailabilityActivity for the published card.
            val open = PendingIntent.getActivity(
                context,
                4203,
                Intent(context, BluetoothAvailabilityActivity::class.java).putExtra("card_id", cardId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bluetooth)
                .setContentTitle(context.getString(R.string.bt_available_title))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(0, context.getString(R.string.bt_stop_publish), stopIntent(context))
                .setDeleteIntent(stopIntent(context))
                .build()
        }
    }
}
