/*
 * Drives EditorActivity through its own controls in Robolectric, and then checks what the card
 * store and the image store hold afterwards. Fields are found by their hints, buttons by their
 * labels, and picked images come back as content URIs whose PNG bytes are registered on the shadow
 * content resolver. Screens.settle runs between steps so that background saves and loads can
 * finish before the next check.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.click
import com.dranovio.virtualcard.Screens.png
import com.dranovio.virtualcard.domain.CardLink
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.LinkKind
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * Looks up the EditText by its hint text, so renaming a hint breaks every test that types into
     * that field.
     */
    private fun type(activity: Activity, hint: String, value: String) =
        (Screens.find(activity.window.decorView) { it is EditText && it.hint == hint } as EditText).setText(value)

    @Test
    fun createsCardThroughEditorAndShowsItOnHome() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.settle()
        click(home, "Novo cartão")
        // Builds the editor from the intent that home actually started, so any extras that home
        // puts on that intent reach the editor.
        val editor = Robolectric.buildActivity(EditorActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        type(editor, "Nome", "  Ana Souza ")
        type(editor, "Empresa", "Loja da Ana")
        type(editor, "Profissão", "Designer")
        // The green swatch must store "#047857" as the primary color, as checked below.
        Screens.find(editor.window.decorView) { it.contentDescription == "Cor do cabeçalho: Verde" }!!.performClick()

        val picked = Uri.parse("content://images/logo.png")
        shadowOf(editor.contentResolver).registerInputStream(picked, png())
        click(editor, "Escolher logotipo")
        // Delivers the picked URI as the result of the picker intent that the editor started, just
        // as the system picker would return it.
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        Screens.settle()

        click(editor, "Adicionar contato")
        // Picks the entry at the position of LinkKind.EMAIL, so the dialog lists its kinds in enum
        // order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LinkKind.EMAIL.ordinal)
        type(editor, "Contato", " ana@example.com ")
        click(editor, "Salvar")
        Screens.settle()
        assertTrue(editor.isFinishing)

        val stored = Screens.app.cards.get(Screens.app.cards.own().single().id)
        // The first own card takes slot 1.
        assertEquals(1, stored.slot)
        assertEquals("Ana Souza", stored.card.name)
        assertEquals("#047857", stored.card.primaryColor)
        assertEquals(listOf(CardLink("E-mail", "mailto:ana@example.com", LinkKind.EMAIL)), stored.card.links)
        assertTrue(Screens.app.images.exists(stored.card.logoId!!))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.settle()
        assertTrue(Screens.lines(again.window.decorView).contains("Ana Souza"))
    }

    @Test
    fun editDraftSurvivesRecreationAndLeavingDropsPickedImage() {
        val card = DigitalCard(name = "Ana")
        Screens.app.cards.saveOwn(card, 2)
        // The card_id extra opens an existing card saved in slot 2, so the editor edits it instead
        // of creating a new one.
        val controller = Robolectric.buildActivity(EditorActivity::class.java, Intent().putExtra("card_id", card.id)).setup()
        Screens.settle()
        type(controller.get(), "Nome", "Ana Maria")
        val picked = Uri.parse("content://images/photo.png")
        shadowOf(controller.get().contentResolver).registerInputStream(picked, png())
        click(controller.get(), "Escolher foto")
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        Screens.settle()
        // Recreation must keep both the typed name and the picked photo, which shows as a "Remover
        // foto" button.
        controller.recreate()
        Screens.settle()
        val lines = Screens.lines(controller.get().window.decorView)
        assertTrue(lines.toString(), lines.containsAll(listOf("[Campo] Ana Maria", "[Botão] Remover foto")))
        // Leaving without saving must keep the stored name "Ana" and delete the image picked for
        // the unsaved draft from card_images.
        click(controller.get(), "Voltar")
        controller.pause().stop().destroy()
        Screens.settle()
        assertEquals("Ana", Screens.app.cards.get(card.id).card.name)
        assertTrue(File(Screens.app.filesDir, "card_images").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun closingEditorClosesColorDialogOpenedOverAnother() {
        val controller = Robolectric.buildActivity(EditorActivity::class.java).setup()
        Screens.settle()
        val picker = Screens.find(controller.get().window.decorView) { it is ColorPickerView } as ColorPickerView
        picker.showCustomColor()
        // The second dialog opens on top of the first; destroying the editor must dismiss it as
        // well, not only the first one.
        val second = picker.showCustomColor()
        Screens.settle()
        controller.pause().stop().destroy()
        Screens.settle()
        assertFalse(second.isShowing)
    }
}
