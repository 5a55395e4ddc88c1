/*
 * Builds an editing form for one card draft, plus a live preview of the card that the draft makes.
 * onCreate picks the draft in a fixed order: first one restored from saved state, then a new one
 * when there is no card_id, else the stored card, which is loaded on app.io. Text edits, colour
 * picks and slider moves write straight into the draft and refresh the preview. Structural changes
 * rebuild the whole form through show. Picked images are imported on app.io and tracked in
 * pendingImages. save drops the pending images the saved card does not use, and onDestroy drops
 * all of them when the screen is left unsaved.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dranovio.virtualcard.CardApplication
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.domain.ImageFrame
import com.dranovio.virtualcard.domain.ImageShape
import com.dranovio.virtualcard.domain.LinkKind
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Creates an own card in a free slot (extra slot) or edits one (extra card_id) on an
 * [EditorDraft], with a live preview of the card the draft makes.
 */
class EditorActivity : Activity() {
    /**
     * Carries background results back to the UI thread; onDestroy clears its queue so no queued
     * result runs on a dead screen.
     */
    private val main = Handler(Looper.getMainLooper())
    private val app get() = application as CardApplication
    /**
     * Stays null until show runs. On the stored-card path that is only after the load returns, so
     * until then onSaveInstanceState stores nothing and refreshPreview does nothing.
     */
    private var draft: EditorDraft? = null
    /**
     * The last preview view built; the colour pickers recolour it in place while dragging, without
     * rebuilding it.
     */
    private var preview: View? = null
    /**
     * Set only after save's background work succeeds; onDestroy reads it to keep the pending
     * images.
     */
    private var saved = false
    private lateinit var message: TextView
    private lateinit var previewBox: LinearLayout
    private lateinit var form: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("card_id")
        val page = PdfUi.page(this, if (id == null) "Novo cartão" else "Editar cartão")
        message = PdfUi.text(this, page, "")
        previewBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(page::addView)
        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(page::addView)
        val restored = savedInstanceState?.getString("draft")?.let(EditorDraft::restore)
        // A restored draft wins over the intent, so recreating the screen (for example on
        // rotation) keeps unsaved edits instead of reloading the card.
        when {
            restored != null -> show(restored)
            // Without a slot extra the new card goes to slot 1.
            id == null -> show(EditorDraft(UUID.randomUUID().toString(), intent.getIntExtra("slot", 1)))
            else -> background({ app.cards.get(id) }) { stored ->
                show(EditorDraft.from(stored.card, checkNotNull(stored.slot) { "Escolha um cartão próprio." }))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        draft?.let { outState.putString("draft", it.serialize()) }
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        // Leaving without saving drops the images picked for this draft; a card that uses one
        // keeps it, because cleanupImages only removes unreferenced images.
        val pending = draft?.pendingImages?.toList().orEmpty()
        // isFinishing separates really leaving from recreation; on recreation the draft and its
        // images must survive. The cleanup runs on app.io, off the main thread.
        if (isFinishing && !saved && pending.isNotEmpty()) app.io.execute { app.cards.cleanupImages(pending) }
        super.onDestroy()
    }

    /** Runs the work on app.io; a failure's message is shown, a success handed to [done]. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        // runCatching turns any exception from the work into a failure, so the worker thread never
        // throws.
        app.io.execute {
            val result = runCatching(work)
            main.post {
                // A result can arrive after the screen is gone, and then it is dropped.
                if (isDestroyed) return@post
                result.onSuccess(done).onFailure { message.text = it.message ?: "Não foi possível concluir." }
            }
        }
    }

    /**
     * Rebuilds every form view from the draft. It is called again after contacts are added or
     * removed, images are picked or removed, or a frame is reset. Typing and slider moves do not
     * call it, so the view being edited keeps its focus.
     */
    private fun show(loaded: EditorDraft) {
        draft = loaded
        // The old views are discarded, and new listeners are bound to the same draft object.
        form.removeAllViews()
        field("Nome", loaded.name) { loaded.name = it }
        field("Empresa", loaded.company) { loaded.company = it }
        field("Profissão", loaded.profession) { loaded.profession = it }
        // The first callback only recolours the current preview while a colour is being chosen.
        // The second commits the colour to the draft and rebuilds the preview. The accent is read
        // from the draft so the preview keeps the other colour.
        form.addView(ColorPickerView(this, getString(R.string.color_role_header), loaded.primary,
            { hex -> preview?.let { CardViews.updateColors(it, hex, loaded.accent) } },
            { hex -> loaded.primary = hex; refreshPreview() }))
        // Mirror of the header picker: the accent changes and the stored primary colour stays.
        form.addView(ColorPickerView(this, getString(R.string.color_role_accent), loaded.accent,
            { hex -> preview?.let { CardViews.updateColors(it, loaded.primary, hex) } },
            { hex -> loaded.accent = hex; refreshPreview() }))
        image(loaded, true)
        image(loaded, false)
        PdfUi.text(this, form, "Contatos", 18f)
        // Each contact's fields are bound to that DraftLink object, so edits and removal act on
        // the right entry even after others are removed.
        loaded.links.forEach { link ->
            PdfUi.text(this, form, link.kind.label)
            field("Título", link.title) { link.title = it }
            field("Contato", link.value) { link.value = it }
            // The link is removed by identity, and the form is rebuilt so its fields disappear.
            PdfUi.button(this, form, "Remover contato") { loaded.links.remove(link); show(loaded) }
        }
        PdfUi.button(this, form, "Adicionar contato") {
            val kinds = LinkKind.values()
            AlertDialog.Builder(this)
                .setTitle("Tipo de contato")
                .setItems(kinds.map { it.label }.toTypedArray()) { _, which ->
                    loaded.links += DraftLink(kinds[which].label, "", kinds[which])
                    show(loaded)
                }
                .show()
        }
        PdfUi.button(this, form, "Salvar") { save(loaded) }
        PdfUi.button(this, form, getString(R.string.bt_back)) { finish() }
        // Draws the first preview once the form exists.
        refreshPreview()
    }

    private fun field(hint: String, value: String, changed: (String) -> Unit) = EditText(this).apply {
        this.hint = hint
        // The text is set before the watcher is added, so filling the field does not write back
        // into the draft.
        setText(value)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each keystroke updates the draft and rebuilds the preview.
            override fun afterTextChanged(s: Editable?) {
                changed(s.toString())
                refreshPreview()
            }
        })
    }.also(form::addView)

    /**
     * Adds the pick button for the logo or the photo. Removal, shape and framing controls appear
     * only when that image is set.
     */
    private fun image(loaded: EditorDraft, logo: Boolean) {
        val name = if (logo) "logotipo" else "foto"
        PdfUi.text(this, form, if (logo) "Logotipo" else "Foto", 18f)
        PdfUi.button(this, form, "Escolher $name") {
            // The request code tells onActivityResult which image the picked file fills.
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
                if (logo) PICK_LOGO else PICK_PHOTO,
            )
        }
        if ((if (logo) loaded.logo else loaded.photo) == null) return
        PdfUi.button(this, form, "Remover $name") {
            // Only the id is cleared; pendingImages keeps the image, so save or onDestroy can
            // still drop it.
            if (logo) loaded.logo = null else loaded.photo = null
            show(loaded)
        }
        // The frame is read afresh on each call because update replaces the frame object. Every
        // control copies from the latest value, not from the one present when the form was built.
        fun frame() = if (logo) loaded.logoFrame else loaded.photoFrame
        fun update(next: ImageFrame) {
            if (logo) loaded.logoFrame = next else loaded.photoFrame = next
            refreshPreview()
        }
        ImageShape.values().forEach { shape -> PdfUi.button(this, form, shape.label) { update(frame().copy(shape = shape)) } }
        // Zoom 1..8 in tenths; the centres 0..1 in hundredths.
        slider("Zoom", 70, ((frame().zoom - 1) * 10).roundToInt()) { update(frame().copy(zoom = 1 + it / 10.0)) }
        // The sliders map as follows: zoom 2.5 shows progress 15 and progress 70 gives 8.0; a
        // centre of 0.37 shows progress 37, and dragging to 50 sets 0.5.
        slider("Centro horizontal", 100, (frame().centerX * 100).roundToInt()) { update(frame().copy(centerX = it / 100.0)) }
        slider("Centro vertical", 100, (frame().centerY * 100).roundToInt()) { update(frame().copy(centerY = it / 100.0)) }
        PdfUi.button(this, form, "Redefinir enquadramento") {
            // After the reset the form is rebuilt, because the sliders would otherwise still show
            // the old values.
            update(frame().reset())
            show(loaded)
        }
    }

    private fun slider(label: String, maximum: Int, value: Int, changed: (Int) -> Unit) {
        PdfUi.text(this, form, label)
        form.addView(SeekBar(this).apply {
            max = maximum
            progress = value
            contentDescription = label
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only user drags reach the draft; changes made in code to the progress are
                    // ignored.
                    if (fromUser) changed(progress)
                }
                override fun onStartTrackingTouch(bar: SeekBar?) = Unit
                override fun onStopTrackingTouch(bar: SeekBar?) = Unit
            })
        })
    }

    /** Shows the card the draft makes; while the draft is invalid the last preview stays. */
    private fun refreshPreview() {
        // A null draft, or a card() that throws because the draft is invalid, returns early.
        val card = runCatching { draft?.card() }.getOrNull() ?: return
        previewBox.removeAllViews()
        // A non-interactive preview with an empty link action, so tapping a contact in the editor
        // does nothing.
        preview = CardViews.preview(this, card, app.images, interactive = false) {}.also(previewBox::addView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other requests, cancelled picks and results without a URI.
        if ((requestCode != PICK_LOGO && requestCode != PICK_PHOTO) || resultCode != RESULT_OK || uri == null) return
        // The import runs on app.io; its result is the new image id.
        background({ app.images.importUri(uri) }) { id ->
            val current = draft ?: return@background
            // The id is recorded as pending before it is used, so it is cleaned up if the card
            // does not keep it.
            current.pendingImages += id
            if (requestCode == PICK_LOGO) current.logo = id else current.photo = id
            show(current)
        }
    }

    /**
     * card() checks the draft first; on failure its message is shown and nothing is written.
     */
    private fun save(loaded: EditorDraft) {
        val card = try {
            loaded.card()
        } catch (error: Exception) {
            message.text = error.message ?: "Cartão inválido."
            return
        }
        // For example, if logo A is picked, then B, and the card uses B, only A is cleaned up.
        // Images picked in earlier sessions are never in pendingImages.
        val unused = loaded.pendingImages - setOfNotNull(card.logoId, card.photoId)
        background({
            // The card is saved before the cleanup. If saving throws, the cleanup is skipped and
            // the error is shown.
            app.cards.saveOwn(card, loaded.slot)
            app.cards.cleanupImages(unused)
        }) {
            // Marks success, so onDestroy leaves the pending images alone.
            saved = true
            finish()
        }
    }

    companion object {
        /**
         * Request codes for the two pick intents, matched in onActivityResult.
         */
        private const val PICK_LOGO = 501
        private const val PICK_PHOTO = 502
    }
}
