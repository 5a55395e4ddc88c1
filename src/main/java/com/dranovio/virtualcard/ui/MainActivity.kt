/*
 * Builds the home screen in code once in onCreate, and refills its three lists on every onResume,
 * so returning from the editor or the Bluetooth screens shows current data. All storage work goes
 * through background, which runs on app.io and posts a Result to the main thread; failures end up
 * in the notice line. Received cards and documents load in pages of PAGE items behind a "Carregar
 * mais" button, and each search keystroke reloads from the first page. Importing a PDF takes two
 * steps: prepare, which asks first when the card is already in the wallet, then importPdf, which
 * always closes the Prepared.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.data.CardSummary
import com.dranovio.virtualcard.data.DocumentRepository
import com.dranovio.virtualcard.data.IncomingState
import com.dranovio.virtualcard.domain.LinkRules
import com.dranovio.virtualcard.platform.PdfExporter
import com.dranovio.virtualcard.platform.PdfImportStore
import java.io.File

/**
 * The home screen: the own cards with their actions, then the Carteira Digital with the received
 * cards, the Bluetooth entries, the PDF import and the documents.
 */
class MainActivity : Activity() {
    /**
     * Used to post background results to the main thread; its queue is cleared in onDestroy.
     */
    private val main = Handler(Looper.getMainLooper())
    private val app get() = application as CardApplication
    /**
     * The single status line; reported errors and import or export results all overwrite it.
     */
    private lateinit var notice: TextView
    private lateinit var ownBox: LinearLayout
    private lateinit var receivedBox: LinearLayout
    private lateinit var documentBox: LinearLayout
    private lateinit var cardQuery: EditText
    private lateinit var documentQuery: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val home = findViewById<LinearLayout>(R.id.home_content)
        home.addView(ImageView(this).apply {
            setImageResource(R.drawable.logo_ed_visit_card)
            contentDescription = getString(R.string.app_logo_description)
            adjustViewBounds = true
        })
        PdfUi.text(this, home, getString(R.string.app_name), 24f)
        PdfUi.text(this, home, getString(R.string.home_description))
        notice = PdfUi.text(this, home, "")
        PdfUi.text(this, home, "Meus cartões", 20f)
        // Each list goes into its own column, which its loader clears and refills.
        ownBox = box(home)
        PdfUi.text(this, home, "Carteira Digital", 20f)
        // Each change of the query reloads the received list from offset 0.
        cardQuery = search(home, "Buscar cartões recebidos") { showReceived() }
        receivedBox = box(home)
        PdfUi.button(this, home, "Receber por Bluetooth") {
            startActivity(Intent(this, BluetoothActivity::class.java))
        }
        PdfUi.button(this, home, "Buscar cartões próximos") {
            // The same Bluetooth screen, opened in offer-browsing mode through the browse_offers
            // extra.
            startActivity(Intent(this, BluetoothActivity::class.java).putExtra("browse_offers", true))
        }
        PdfUi.button(this, home, "Importar PDF") {
            // The picked document comes back in onActivityResult under PICK_PDF.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"),
                PICK_PDF,
            )
        }
        PdfUi.text(this, home, "Documentos", 20f)
        documentQuery = search(home, "Buscar documentos") { showDocuments() }
        documentBox = box(home)
    }

    override fun onResume() {
        super.onResume()
        // Running this in onResume rather than onCreate covers the first display and every return
        // from another screen.
        refresh()
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Three independent loads; their results may arrive in any order, and each one only touches
     * its own column.
     */
    private fun refresh() {
        showOwn()
        showReceived()
        showDocuments()
    }

    private fun box(parent: LinearLayout) =
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(parent::addView)

    /**
     * A single-line field that calls changed after every edit, with no delay between keystrokes.
     */
    private fun search(parent: LinearLayout, hint: String, changed: () -> Unit) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = changed()
        })
    }.also(parent::addView)

    /** Runs the work on app.io and hands its result to the main thread while this screen lives. */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        // Unlike the editor's helper, this one passes the whole Result, so each caller chooses how
        // to handle a failure.
        app.io.execute {
            val result = runCatching(work)
            // Results that arrive after the screen is destroyed are dropped.
            main.post { if (!isDestroyed) done(result) }
        }
    }

    private fun report(error: Throwable) {
        notice.text = error.message ?: "Não foi possível concluir a operação."
    }

    /**
     * The column is cleared before the result is checked, so a failure leaves it empty with the
     * error in notice.
     */
    private fun showOwn() = background({ app.cards.own() }) { result ->
        ownBox.removeAllViews()
        val own = result.getOrElse { report(it); return@background }
        own.forEach { card -> ownRow(card) }
        // At most three own cards. The button opens the editor on the lowest free slot; with cards
        // in slots 1 and 3 it gets slot 2.
        if (own.size < 3) {
            val slot = (1..3).first { free -> own.none { it.slot == free } }
            PdfUi.button(this, ownBox, "Novo cartão") {
                startActivity(Intent(this, EditorActivity::class.java).putExtra("slot", slot))
            }
        }
    }

    private fun ownRow(card: CardSummary) {
        PdfUi.text(this, ownBox, card.name, 20f)
        if (card.company.isNotBlank()) PdfUi.text(this, ownBox, card.company)
        PdfUi.button(this, ownBox, "Editar") {
            // Passes both the card id and its slot to the editor.
            startActivity(Intent(this, EditorActivity::class.java).putExtra("card_id", card.id).putExtra("slot", card.slot))
        }
        PdfUi.button(this, ownBox, "Exportar PDF") { export(card.id) }
        PdfUi.button(this, ownBox, "Enviar por Bluetooth") {
            startActivity(Intent(this, BluetoothActivity::class.java).putExtra("card_id", card.id))
        }
        PdfUi.button(this, ownBox, "Disponibilizar por Bluetooth") {
            startActivity(Intent(this, BluetoothAvailabilityActivity::class.java).putExtra("card_id", card.id))
        }
        // After a confirmed delete the own list reloads, whether or not the delete failed.
        PdfUi.button(this, ownBox, "Excluir") {
            AlertDialog.Builder(this)
                .setTitle("Excluir cartão?")
                .setMessage(card.name)
                .setNegativeButton(R.string.bt_cancel, null)
                .setPositiveButton("Excluir") { _, _ ->
                    background({ app.cards.delete(card.id) }) { it.onFailure(::report); showOwn() }
                }
                .show()
        }
    }

    /** Lists the first page, then adds a page at a time while a full page came back. */
    private fun <T> paged(box: LinearLayout, load: (Int) -> List<T>, row: (T) -> Unit) {
        fun page(offset: Int): Unit = background({ load(offset) }) { result ->
            if (offset == 0) box.removeAllViews()
            // offset 0 clears the column. Later pages only remove the old "Carregar mais" button,
            // found by its MORE tag, before appending.
            box.findViewWithTag<View>(MORE)?.let(box::removeView)
            val items = result.getOrElse { report(it); return@background }
            items.forEach(row)
            // A full page means there may be more. For example, 30 items show the button and the
            // next tap loads offset 30, while 12 items end the list. If the total is exactly 30,
            // the extra fetch comes back empty and no button is shown.
            if (items.size == PAGE) {
                PdfUi.button(this, box, "Carregar mais") { page(offset + PAGE) }.tag = MORE
            }
        }
        page(0)
    }

    private fun showReceived() {
        val query = cardQuery.text.toString()
        // The query is read once here, so "Carregar mais" pages keep using the same text.
        paged(receivedBox, { app.cards.received(query, it) }) { card ->
            val label = if (card.company.isBlank()) card.name else getString(R.string.contact_line, card.name, card.company)
            // Tapping a row loads the full card and opens it in a dialog.
            PdfUi.button(this, receivedBox, label) { openReceived(card.id) }
        }
    }

    private fun openReceived(id: String) = background({ app.cards.get(id).card }) { result ->
        val card = result.getOrElse { report(it); return@background }
        // This preview is interactive, but only URLs that LinkRules.safeExternal accepts are
        // opened with ACTION_VIEW.
        val preview = CardViews.preview(this, card, app.images) { url ->
            if (LinkRules.safeExternal(url)) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // The dialog offers back, or delete followed by a reload of the received list.
        AlertDialog.Builder(this)
            .setView(ScrollView(this).apply { addView(preview) })
            .setNegativeButton(R.string.bt_back, null)
            .setPositiveButton("Excluir") { _, _ ->
                background({ app.cards.delete(id) }) { it.onFailure(::report); showReceived() }
            }
            .show()
    }

    private fun showDocuments() {
        val query = documentQuery.text.toString()
        // Same paging as the received cards, with document rows.
        paged(documentBox, { app.documents.search(query, it) }) { document -> documentRow(document) }
    }

    private fun documentRow(document: DocumentRepository.Document) {
        PdfUi.text(this, documentBox, document.name)
        // The file is opened through a content URI from FileProvider.
        PdfUi.button(this, documentBox, "Abrir") { open(app.documents.file(document.id)) }
        PdfUi.button(this, documentBox, "Excluir documento") {
            background({ app.documents.delete(document.id) }) { it.onFailure(::report); showDocuments() }
        }
    }

    /**
     * getUriForFile needs AUTHORITY to match a FileProvider authority declared in the manifest.
     */
    private fun uri(file: File) = FileProvider.getUriForFile(this, AUTHORITY, file)

    private fun open(file: File) {
        // The read-permission flag lets the chosen viewer open the content URI.
        startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri(file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /**
     * The PDF is built on app.io; on success its name is shown and a share chooser opens with the
     * file granted for reading.
     */
    private fun export(id: String) = background({ PdfExporter(app, app.images).export(app.cards.get(id).card) }) { result ->
        val file = result.getOrElse { report(it); return@background }
        notice.text = "PDF gerado: ${file.name}"
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(share, "Compartilhar PDF"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_PDF || resultCode != RESULT_OK || uri == null) return
        // One store serves both steps of this import: prepare below and importPdf later.
        val imports = PdfImportStore(app, app.cards, app.images, app.documents)
        background({
            val prepared = imports.prepare(uri)
            // If the state lookup throws, the Prepared is closed before the error is rethrown, so
            // only a successful result passes it on to the main thread.
            try {
                // The state is null when the PDF holds no card.
                prepared to prepared.card?.let { app.cards.incomingState(it.id) }
            } catch (error: Throwable) {
                prepared.close()
                throw error
            }
        }) { result ->
            val (prepared, state) = result.getOrElse { report(it); return@background }
            // Only a card already in the wallet asks first; an own card's id is refused by
            // importCard itself.
            if (state != IncomingState.RECEIVED) return@background importPdf(imports, prepared, false)
            // Cancelling either way closes the Prepared on app.io. "Atualizar" imports with update
            // true and closes it there.
            AlertDialog.Builder(this)
                .setTitle("Atualizar cartão recebido?")
                .setMessage("${prepared.card?.name}\nEste cartão já está na carteira. Substituir seus dados e imagens?")
                .setNegativeButton(R.string.bt_cancel) { _, _ -> background({ prepared.close() }) {} }
                .setOnCancelListener { background({ prepared.close() }) {} }
                .setPositiveButton("Atualizar") { _, _ -> importPdf(imports, prepared, true) }
                .show()
        }
    }

    /** Imports a card PDF or stores any other PDF as a document, then closes the Prepared. */
    private fun importPdf(imports: PdfImportStore, prepared: PdfImportStore.Prepared, update: Boolean) = background({
        // use closes the Prepared whether the import or store succeeds or throws.
        prepared.use {
            // A card PDF becomes a wallet card; any other PDF is stored as a document, with a
            // distinct message when it was already stored.
            if (it.card != null) "Cartão importado: ${imports.importCard(it, update).name}"
            else imports.storeDocument(it).let { saved ->
                if (saved.duplicate) "Este documento já está guardado: ${saved.document.name}"
                else "Documento guardado: ${saved.document.name}"
            }
        }
    }) { result ->
        notice.text = result.getOrElse { it.message ?: "Não foi possível importar o PDF." }
        // Reloads all lists so the new card or document appears.
        refresh()
    }

    companion object {
        /**
         * The FileProvider authority passed to getUriForFile.
         */
        const val AUTHORITY = "com.dranovio.virtualcard.files"
        private const val PICK_PDF = 301
        /**
         * Page size for both paged lists.
         */
        private const val PAGE = 30
        /**
         * View tag that marks the current "Carregar mais" button.
         */
        private const val MORE = "more"
    }
}
