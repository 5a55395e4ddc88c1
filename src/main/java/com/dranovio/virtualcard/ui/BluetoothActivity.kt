/*
 * Runs one of three Bluetooth Classic flows chosen from the launching intent: browse nearby
 * offered cards, send the card named by card_id, or receive when neither extra is set. A button
 * tap goes through request, which checks runtime permissions, then advance, which asks for the
 * adapter to be enabled and starts either receive or discover. Discovery fills a list of peer
 * buttons, and choosing one starts a BluetoothTransfer that probes or sends; a probed offer can
 * then be confirmed as a download. In receive mode the transfer triggers a discoverability prompt
 * and asks for consent through a CompletableFuture answered by a dialog. Pending flags hold each
 * system prompt or dialog until the activity is resumed, and every transfer callback is posted to
 * the main handler before it touches views.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.bluetooth.BluetoothAccess
import com.dranovio.virtualcard.bluetooth.BluetoothDiscovery
import com.dranovio.virtualcard.bluetooth.BluetoothDiscoveryIndex
import com.dranovio.virtualcard.bluetooth.BluetoothErrors
import com.dranovio.virtualcard.bluetooth.BluetoothPermissionPlan
import com.dranovio.virtualcard.bluetooth.BluetoothTransfer
import com.dranovio.virtualcard.bluetooth.CardProtocol
import com.dranovio.virtualcard.data.IncomingState
import java.util.concurrent.CompletableFuture

/**
 * Sends, receives or browses cards over Bluetooth Classic. The screen handles
 * Android lifecycle details such as permissions, adapter enablement,
 * discoverability and the consent dialog for an incoming card.
 */
class BluetoothActivity : Activity(), BluetoothTransfer.Events {

    /**
     * Every transfer and discovery callback below is posted through this handler, so views and the
     * pending-state fields are only changed on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val app get() = application as CardApplication
    /**
     * Re-read on each access and null when the device has no BluetoothManager or adapter, which
     * request checks before anything else.
     */
    private val adapter get() = getSystemService(BluetoothManager::class.java)?.adapter
    private val cardId get() = intent.getStringExtra("card_id")
    private val browse get() = intent.getBooleanExtra("browse_offers", false)
    /**
     * Browse wins over the other modes; with browse off, a present card_id means send, so in send
     * mode cardId is non-null, which the checkNotNull in choose relies on.
     */
    private val receiving get() = !browse && cardId == null

    private lateinit var message: TextView
    private lateinit var meter: ProgressBar
    private lateinit var begin: Button
    private var paired: Button? = null
    private lateinit var offerBox: LinearLayout
    private lateinit var peers: LinearLayout
    /**
     * Keyed by discovery entry id in insertion order, so repeated reports for the same entry
     * relabel one button instead of adding duplicates.
     */
    private val rows = linkedMapOf<String, Button>()

    private var discovery: BluetoothDiscovery? = null
    private var transfer: BluetoothTransfer? = null
    /**
     * True for a fresh scan and false for paired devices only; it changes both the permission set
     * and how the finder starts.
     */
    private var inquiry = true
    private var selected: BluetoothDevice? = null

    /**
     * The consent request is kept in fields rather than only in the dialog, so showConsent can
     * rebuild the dialog after a pause.
     */
    private var answer: CompletableFuture<Boolean>? = null
    private var consentHeader: CardProtocol.Header? = null
    private var consentState: IncomingState? = null
    private var dialog: AlertDialog? = null

    /**
     * permissionPending blocks advance while the runtime permission dialog is up; readyPending and
     * visiblePending mark a start or discoverability prompt deferred until resume; systemPrompt
     * keeps onStop from closing discovery under a system activity; userCancelled drops offers that
     * arrive after Cancel.
     */
    private var permissionPending = false
    private var readyPending = false
    private var visiblePending = false
    private var resumed = false
    private var systemPrompt = false
    private var userCancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.bluetoothLog.environment()
        val root = PdfUi.page(
            this,
            if (browse) "Buscar cartões próximos" else if (receiving) "Receber por Bluetooth" else "Enviar por Bluetooth",
        )
        PdfUi.text(
            this, root,
            if (browse) {
                "No outro celular, ative Disponibilizar cartão por Bluetooth. Consulte nome/empresa antes de confirmar o download. Só o cartão escolhido pelo proprietário fica disponível."
            } else if (receiving) {
                "Toque em Receber e autorize a visibilidade. O remetente escolhe este aparelho; você aceita ou recusa o cartão. Confirme também os pedidos de pareamento do Android."
            } else {
                "No destinatário, abra Carteira Digital → Receber por Bluetooth. Confirme o pareamento nos dois celulares. Aparelhos pareados podem ser usados sem nova descoberta."
            },
        )
        message = PdfUi.text(
            this, root,
            if (savedInstanceState == null) "Pronto para iniciar." else "O fluxo direto anterior foi encerrado. Inicie novamente.",
        )
        meter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        root.addView(meter)
        // Receive mode reuses this button to start listening; the other modes start a scan with
        // inquiry on.
        begin = PdfUi.button(this, root, if (receiving) "Receber cartão" else "Buscar aparelhos") { request(true) }
        if (!receiving) {
            paired = PdfUi.button(this, root, "Usar aparelhos pareados") { request(false) }
        }
        PdfUi.button(this, root, getString(R.string.bt_cancel)) {
            cancelAll()
            status("Cancelado. Se a gravação já começou, confira a carteira.", 0)
        }
        offerBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(offerBox)
        peers = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(peers)
        // Below Android 12, permission handling and scanning depend on location, which is also
        // logged as locationReady at start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PdfUi.button(this, root, "Configurações de localização") {
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
        PdfUi.button(this, root, "Compartilhar diagnóstico Bluetooth") {
            BluetoothDiagnosticShare.share(this)
        }
        PdfUi.button(this, root, getString(R.string.bt_back)) { finish() }
    }

    /**
     * The scan flag is true only outside receive mode and only when a fresh inquiry was asked for,
     * so paired-only use requests a smaller set.
     */
    private fun permissions(): List<String> =
        BluetoothPermissionPlan.required(Build.VERSION.SDK_INT, !receiving && inquiry, receiving)

    private fun request(scan: Boolean) {
        // A running transfer blocks any new start; readyPending is set first so advance can pick
        // the request up after permissions or a later resume.
        if (transfer != null) return
        inquiry = scan
        readyPending = true
        if (adapter == null) {
            readyPending = false
            status("Bluetooth Classic indisponível neste aparelho.", 0)
            return
        }
        if (!BluetoothAccess.granted(this, permissions())) {
            permissionPending = true
            // Code 201 is matched in onRequestPermissionsResult; until then permissionPending
            // keeps advance from running.
            requestPermissions(permissions().toTypedArray(), 201)
            return
        }
        advance()
    }

    override fun onRequestPermissionsResult(code: Int, names: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, names, results)
        // After cancelAll clears permissionPending, a late result is ignored even if permission
        // was granted.
        if (code == 201 && permissionPending) {
            permissionPending = false
            // Grant is decided by re-checking through BluetoothAccess rather than by reading the
            // results array.
            val granted = BluetoothAccess.granted(this, permissions())
            app.bluetoothLog.event(
                "CLIENT_PERMISSIONS",
                "granted=$granted inquiry=$inquiry receiver=$receiving",
            )
            if (granted) advance()
            else {
                readyPending = false
                status("Permissão recusada. O editor e a carteira continuam disponíveis.", 0)
            }
        }
    }

    private fun advance() {
        // Runs only while resumed with a start pending and no permission dialog open; onResume
        // calls it again, so a start requested in the background is not lost.
        if (!resumed || !readyPending || permissionPending) return
        try {
            val current = adapter
            // readyPending is cleared before the enable prompt, and an OK result for code 202 sets
            // it again and re-enters this method.
            if (current == null || !current.isEnabled) {
                readyPending = false
                systemPrompt = true
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 202)
                return
            }
            readyPending = false
            app.bluetoothLog.event(
                "CLIENT_START",
                "mode=${if (browse) "browse" else if (receiving) "receive" else "send"} " +
                    "inquiry=$inquiry locationReady=${BluetoothAccess.locationReady(this)}",
            )
            // Failures from receive or discover, including the exception rethrown by finder.start,
            // land in the catch below and are shown at progress 0.
            if (receiving) receive() else discover()
        } catch (e: Exception) {
            discovery?.close()
            app.bluetoothLog.failure("início", e)
            status(BluetoothErrors.message("início", null, e), 0)
        }
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // Any returned system prompt ends the systemPrompt window, whatever its request code.
        systemPrompt = false
        if (code == 202) {
            if (result == Activity.RESULT_OK) {
                readyPending = true
                advance()
            } else status("Ativação do Bluetooth recusada.", 0)
        }
        if (code == 203) {
            app.bluetoothLog.event("DIRECT_DISCOVERABLE_RESULT", "duration=$result")
            // For a discoverability request Android returns the granted duration in seconds as the
            // result code and 0 when refused, so a non-positive value means refusal.
            if (result <= 0) {
                status("Visibilidade recusada. Aparelhos já pareados ainda podem enviar enquanto esta tela aguarda.")
            }
        }
    }

    private fun discover() {
        // Each discovery starts from an empty list, so rows from an earlier scan cannot point at
        // stale devices.
        discovery?.close()
        rows.clear()
        peers.removeAllViews()
        offerBox.removeAllViews()
        val finder = BluetoothDiscovery(
            app, adapter!!,
            object : BluetoothDiscovery.Events {
            override fun peer(device: BluetoothDevice, entry: BluetoothDiscoveryIndex.Entry) {
                val row = rows.getOrPut(entry.id) {
                    PdfUi.button(this@BluetoothActivity, peers, "") { choose(device) }
                }
                // Browse mode looks for the offer flag and send mode for the direct flag; a peer
                // with neither is still listed as paired or merely detected.
                val matching = if (browse) entry.offer else entry.direct
                row.text = getString(
                    R.string.contact_line,
                    runCatching { device.name }.getOrNull() ?: "Aparelho Bluetooth",
                    if (matching) {
                        "Serviço EDVC anunciado — ${if (browse) "consultar cartão" else "enviar"}"
                    }
                    else if (entry.paired) "Pareado — serviço ainda não confirmado"
                    else "Detectado — serviço ainda não confirmado",
                )
            }

            override fun status(text: String) = this@BluetoothActivity.status(text)
        },
        )
        discovery = finder
        try {
            finder.start(inquiry)
        } catch (e: Exception) {
            finder.close()
            throw e
        }
    }

    private fun choose(device: BluetoothDevice) {
        // Discovery is closed before connecting and both start buttons are disabled until finished
        // clears the transfer.
        if (transfer != null) return
        userCancelled = false
        discovery?.close()
        selected = device
        offerBox.removeAllViews()
        begin.isEnabled = false
        paired?.isEnabled = false
        val work = BluetoothTransfer(app, adapter!!, this)
        if (browse) work.probe(device) else work.send(checkNotNull(cardId), device)
        // transfer is assigned right after the work starts; from here request, choose, receive and
        // the download button all refuse to start another one.
        transfer = work
    }

    private fun receive() {
        if (transfer != null) return
        userCancelled = false
        begin.isEnabled = false
        val work = BluetoothTransfer(app, adapter!!, this)
        work.receive {
            main.post {
                // The identity check ignores the callback when this transfer was cancelled or
                // replaced before the post ran.
                if (!isDestroyed && !isFinishing && transfer === work && !work.isCancelled) {
                    visiblePending = true
                    showVisibility()
                }
            }
        }
        transfer = work
    }

    private fun showVisibility() {
        // Deferred while paused; onResume retries, and visiblePending is cleared only when the
        // prompt is actually launched.
        if (!resumed || !visiblePending || transfer == null || transfer?.isCancelled != false) return
        visiblePending = false
        systemPrompt = true
        try {
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                    .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300),
                203,
            )
        } catch (e: Exception) {
            systemPrompt = false
            app.bluetoothLog.failure("visibilidade", e)
            status(BluetoothErrors.message("visibilidade", null, e), 0)
        }
    }

    override fun offerFound(header: CardProtocol.Header, state: IncomingState) {
        main.post {
            // userCancelled hides an offer that arrives after the user pressed Cancel.
            if (isDestroyed || isFinishing || userCancelled) return@post
            offerBox.removeAllViews()
            PdfUi.text(this, offerBox, header.name, 22f)
            if (header.company.isNotBlank()) PdfUi.text(this, offerBox, header.company)
            PdfUi.text(
                this,
                offerBox,
                "${header.total / 1024 + 1} KB. Nome informado não comprova identidade. Só confirmar inicia o recebimento dos dados e imagens.",
            )
            // A card that is the user's own gets no confirm button.
            if (state == IncomingState.OWN) {
                PdfUi.text(this, offerBox, "Este UUID pertence a um cartão próprio. Download recusado.")
                return@post
            }
            if (state == IncomingState.RECEIVED) {
                PdfUi.text(
                    this,
                    offerBox,
                    "Este UUID já existe na carteira. Confirmar atualizará somente o recebido, substituindo seus dados e imagens.",
                )
            }
            PdfUi.button(
                this,
                offerBox,
                if (state == IncomingState.RECEIVED) "Confirmar atualização e baixar" else "Confirmar e baixar cartão",
            ) {
                val target = selected ?: return@button
                // Download needs the probed device and no running transfer, so the probe must have
                // reported finished first.
                if (transfer != null) return@button
                userCancelled = false
                begin.isEnabled = false
                paired?.isEnabled = false
                val work = BluetoothTransfer(app, adapter!!, this)
                // The last argument is true only for an already received card, marking the
                // download as an update of it.
                work.download(target, header, state == IncomingState.RECEIVED)
                transfer = work
            }
        }
    }

    /**
     * The future is returned at once and completed on the main thread; it resolves false straight
     * away when the screen is closing or no live transfer exists.
     */
    override fun consent(header: CardProtocol.Header, state: IncomingState): CompletableFuture<Boolean> =
        CompletableFuture<Boolean>().also { future ->
            main.post {
                if (isDestroyed || isFinishing || transfer == null || transfer?.isCancelled != false) {
                    future.complete(false)
                    return@post
                }
                answer = future
                consentHeader = header
                consentState = state
                showConsent()
            }
        }

    private fun showConsent() {
        val decision = answer ?: return
        val header = consentHeader ?: return
        // Nothing is shown while paused, after the decision is done, without a live transfer, or
        // when a dialog is already up, which prevents stacked dialogs on repeated resumes.
        if (!resumed || decision.isDone || transfer == null || transfer?.isCancelled != false || dialog != null) return
        dialog = AlertDialog.Builder(this)
            .setTitle(if (consentState == IncomingState.RECEIVED) "Atualizar cartão recebido?" else "Aceitar cartão?")
            .setMessage(
                "${header.name}\n${header.company}\n${header.total / 1024 + 1} KB.\n" +
                    if (consentState == IncomingState.RECEIVED) {
                        "Autoriza substituir dados e imagens somente do recebido com este UUID?"
                    } else "O nome não comprova identidade. Salvar este cartão na carteira?",
            )
            .setNegativeButton("Recusar") { _, _ -> decision.complete(false) }
            .setPositiveButton(if (consentState == IncomingState.RECEIVED) "Atualizar" else "Aceitar") { _, _ -> decision.complete(true) }
            .setOnCancelListener { decision.complete(false) }
            .show()
    }

    private fun cancelAll() {
        // A pending consent is resolved as refusal so the transfer waiting on it is not left
        // without an answer.
        userCancelled = true
        permissionPending = false
        readyPending = false
        visiblePending = false
        discovery?.close()
        transfer?.cancel()
        answer?.complete(false)
        answer = null
        consentHeader = null
        dialog?.dismiss()
        dialog = null
        offerBox.removeAllViews()
    }

    override fun status(text: String, progress: Int) {
        main.post {
            if (isDestroyed) return@post
            message.text = text
            // A negative progress shows the bar as indeterminate only while a transfer exists and
            // leaves the last value; for example status(text, -1) with no transfer keeps a
            // determinate bar.
            meter.isIndeterminate = progress < 0 && transfer != null
            if (progress >= 0) meter.progress = progress
        }
    }

    override fun finished(text: String) {
        main.post {
            if (isDestroyed) return@post
            // Clearing transfer here is what lets the buttons, a new request or an offer download
            // start again; any open consent is refused and its dialog closed.
            transfer = null
            begin.isEnabled = true
            paired?.isEnabled = true
            answer?.complete(false)
            answer = null
            consentHeader = null
            dialog?.dismiss()
            dialog = null
            message.text = text
            meter.isIndeterminate = false
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Deferred steps are replayed in order: start, then discoverability prompt, then consent
        // dialog; each returns early when nothing is pending.
        advance()
        showVisibility()
        showConsent()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        // Discovery stops when the screen goes to the background, except during a transfer or
        // while an enable or discoverability prompt covers it.
        if (transfer == null && !systemPrompt) discovery?.close()
        super.onStop()
    }

    override fun onDestroy() {
        // Posted callbacks are removed after cancelling so none of them runs against a destroyed
        // activity.
        cancelAll()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
