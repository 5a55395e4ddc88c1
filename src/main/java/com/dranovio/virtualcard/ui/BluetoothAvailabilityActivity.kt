/*
 * Lets the owner of one card start and stop publishing it over Bluetooth through
 * CardAvailabilityService, and ask for temporary discoverability. Starting is a chain:
 * requestStart sets startPending and asks for any missing permissions. advance then checks
 * notifications, the adapter and whether Bluetooth is on, and either asks to enable Bluetooth or
 * starts the foreground service. After the service starts, visibilityPending makes refresh call
 * showVisibility once the shared availability state reports listening. A one-second poll runs
 * while the activity is resumed and calls refresh, which redraws only when the state value
 * changes.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.bluetooth.AvailabilityState
import com.dranovio.virtualcard.bluetooth.BluetoothAccess
import com.dranovio.virtualcard.bluetooth.BluetoothErrors
import com.dranovio.virtualcard.bluetooth.BluetoothPermissionPlan
import com.dranovio.virtualcard.bluetooth.CardAvailabilityService
import com.dranovio.virtualcard.domain.DigitalCard

class BluetoothAvailabilityActivity : Activity() {
    /**
     * Main-looper handler that carries the poll and the results posted back from the io executor;
     * onDestroy clears everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val app get() = application as CardApplication
    /**
     * Read from the intent on every access; a missing extra becomes an empty string, which validId
     * then judges.
     */
    private val cardId get() = intent.getStringExtra("card_id").orEmpty()
    private lateinit var stateText: TextView
    private lateinit var start: Button
    private lateinit var stop: Button
    private lateinit var renew: Button
    /**
     * Set only after the card loads with a slot; it gates both the start button and requestStart.
     */
    private var own = false
    /**
     * Set by requestStart and cleared on every path through advance, so one tap leads to at most
     * one start attempt.
     */
    private var startPending = false
    /**
     * Set after the service is started or renew is tapped; showVisibility consumes it once the
     * state is listening.
     */
    private var visibilityPending = false
    /**
     * True while the permission dialog is open, so the advance call in onResume waits for
     * onRequestPermissionsResult.
     */
    private var permissionPending = false
    private var resumed = false
    /**
     * The state last drawn; setting it to null forces the next refresh to redraw.
     */
    private var last: AvailabilityState.State? = null
    /**
     * Reschedules itself every 1000 ms only while resumed; onPause removes it and onResume posts
     * it again.
     */
    private val poll = object : Runnable { override fun run() { if (resumed) { refresh(); handler.postDelayed(this, 1000) } } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.bluetoothLog.environment()
        val page = PdfUi.page(this, "Disponibilizar cartão por Bluetooth")
        val target = PdfUi.text(this, page, "Carregando cartão…", 21f)
        PdfUi.text(this, page, "Ao ativar, você autoriza distribuir somente este cartão a quem confirmar o download. Cada conexão é encerrada; o serviço continua para os próximos interessados.")
        PdfUi.text(this, page, "O Android pode exigir pareamento nos dois celulares. Novos aparelhos precisam de visibilidade temporária; pareados podem continuar consultando. Nenhuma ativação automática após reiniciar.")
        stateText = PdfUi.text(this, page, "Desativado")
        start = PdfUi.button(this, page, "Ativar disponibilização") { requestStart() }
        // Stays off until the card load sets own and refresh enables it.
        start.isEnabled = false
        stop = PdfUi.button(this, page, "Desativar disponibilização") {
            app.bluetoothLog.event("OWNER_STOP_REQUEST")
            startService(Intent(this, CardAvailabilityService::class.java)
                .setAction(CardAvailabilityService.STOP))
            refresh()
        }
        renew = PdfUi.button(this, page, "Renovar visibilidade por até 5 minutos") {
            visibilityPending = true; showVisibility()
        }
        PdfUi.button(this, page, "Configurações de notificação") {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
        PdfUi.button(this, page, "Compartilhar diagnóstico Bluetooth") {
            BluetoothDiagnosticShare.share(this)
        }
        PdfUi.button(this, page, "Voltar") { finish() }
        // An invalid id shows a message and loads nothing; own stays false, so start can never
        // become enabled.
        if (!DigitalCard.validId(cardId)) {
            target.text = getString(R.string.bt_select_own); return
        }
        val cards = app.cards
        // Loads off the main thread and posts the result back, dropping it if the activity was
        // destroyed. require fails for a card without a slot, and its message becomes the label
        // text.
        app.io.execute {
            runCatching {
                val card = cards.get(cardId)
                require(card.slot != null) { "Escolha um cartão próprio." }
                card
            }.onSuccess { loaded ->
                handler.post {
                    if (isDestroyed) return@post
                    own = true; target.text = loaded.card.name; last = null; refresh()
                }
            }.onFailure { error ->
                handler.post { if (!isDestroyed) target.text = error.message ?: "Cartão indisponível." }
            }
        }
    }
    /**
     * Calling advance here resumes a pending start after returning from the permission dialog or
     * another screen.
     */
    override fun onResume() { super.onResume(); resumed = true; handler.post(poll); advance() }
    override fun onPause() { resumed = false; handler.removeCallbacks(poll); super.onPause() }
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
    /**
     * The same list is used both to request permissions and to recheck whether they were granted.
     */
    private fun permissions() = BluetoothPermissionPlan.required(Build.VERSION.SDK_INT, false, true, true)
    private fun requestStart() {
        // Ignored until the card is owned, and while publishing is already active.
        if (!own || app.availability.value.active) return
        startPending = true
        if (!BluetoothAccess.granted(this, permissions())) {
            permissionPending = true; requestPermissions(permissions().toTypedArray(), 401); return
        }
        advance()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Ignores other request codes, and results that arrive when no request is pending.
        if (requestCode != 401 || !permissionPending) return
        permissionPending = false
        app.bluetoothLog.event("HOST_PERMISSIONS", "granted=${BluetoothAccess.granted(this, permissions())}")
        if (!BluetoothAccess.granted(this, permissions())) {
            startPending = false; stateText.text = getString(R.string.bt_publish_permissions_denied); return
        }
        advance()
    }
    private fun advance() {
        // Runs only when resumed, with a start requested and no permission dialog open; otherwise
        // it waits for onResume or the permission result.
        if (!resumed || !startPending || permissionPending) return
        if (!CardAvailabilityService.notificationAllowed(this)) {
            startPending = false; stateText.text = getString(R.string.bt_publish_notifications_blocked); return
        }
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) { startPending = false; stateText.text = getString(R.string.bt_unavailable); return }
        try {
            // startPending is cleared before the enable request; a 402 result of RESULT_OK sets it
            // again and calls advance, so the chain resumes with Bluetooth on.
            if (!adapter.isEnabled) {
                startPending = false
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 402)
            } else {
                startPending = false
                ContextCompat.startForegroundService(this, Intent(this, CardAvailabilityService::class.java)
                    .setAction(CardAvailabilityService.START).putExtra("card_id", cardId))
                // Discoverability is requested later, once the service is listening; last = null
                // makes the next refresh redraw and check.
                visibilityPending = true; last = null
            }
        } catch (error: Exception) {
            startPending = false
            app.bluetoothLog.failure("ativação", error)
            stateText.text = BluetoothErrors.message("ativação", null, error)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 402) {
            if (resultCode == Activity.RESULT_OK) { startPending = true; advance() }
            else stateText.text = getString(R.string.bt_enable_denied)
        }
        if (requestCode == 403) {
            app.bluetoothLog.event("HOST_DISCOVERABLE_RESULT", "duration=$resultCode")
            // For a discoverable request the result code is the granted duration in seconds, so
            // zero or less means it was refused.
            if (resultCode <= 0) stateText.text = getString(R.string.bt_visibility_denied)
        }
    }
    private fun showVisibility() {
        val state = app.availability.value
        // The service must be active and listening; otherwise visibilityPending stays set and
        // refresh retries on a later poll.
        if (!resumed || !visibilityPending || !state.active || !state.listening) return
        visibilityPending = false
        try {
            // 300 seconds matches the five-minute button label.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300), 403)
        } catch (error: Exception) {
            app.bluetoothLog.failure("visibilidade", error)
            stateText.text = BluetoothErrors.message("visibilidade", null, error)
        }
    }
    private fun refresh() {
        val state = app.availability.value
        if (last != state) {
            last = state
            // The service may be publishing a different card; start stays disabled and the text
            // tells the owner to stop that one first.
            val otherActive = state.active && state.cardId != cardId
            stateText.text = if (state.active) buildString {
                append(state.phase).append(". Downloads confirmados: ").append(state.delivered).append(". ")
                if (otherActive) append("Outro cartão está ativo; encerre-o antes de trocar. ")
                append(if (state.discoverable) "Visibilidade temporária ativa." else "Novos aparelhos: renove a visibilidade. Pareados podem consultar.")
            } else state.error ?: "Desativado. Ative somente quando desejar disponibilizar."
            // Example: own and inactive enables only start; active but not yet listening enables
            // stop and leaves renew disabled.
            start.isEnabled = own && !state.active
            stop.isEnabled = state.active
            renew.isEnabled = state.active && state.listening
        }
        // Runs on every poll, even when nothing changed, so a pending visibility request fires as
        // soon as listening turns true.
        if (visibilityPending && state.listening) showVisibility()
    }
}
