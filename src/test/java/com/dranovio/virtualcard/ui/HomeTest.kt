/*
 * Opens MainActivity over cards saved straight into the store, and checks the text home shows, the
 * intents its buttons start, and deletion after a confirmation dialog. The card is always saved
 * before the activity is built, so home loads it on its first setup.
 */
package com.dranovio.virtualcard.ui

import android.app.AlertDialog
import android.content.DialogInterface
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.domain.DigitalCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The slot number is passed through so that tests can choose which slot the card fills.
     */
    private fun homeWith(card: DigitalCard, slot: Int): MainActivity {
        Screens.app.cards.saveOwn(card, slot)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.settle() }
    }

    @Test
    fun startShowsHomeWithSavedOwnCard() {
        Screens.app.cards.saveOwn(DigitalCard(name = "Ana Souza", company = "Loja da Ana"), 1)
        // The package's launcher intent must resolve to MainActivity, so the app starts on home.
        val launch = Screens.app.packageManager.getLaunchIntentForPackage(Screens.app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Screens.settle()
        val lines = Screens.lines(home.window.decorView)
        assertTrue(lines.toString(), lines.containsAll(listOf("ED Visit Card", "Ana Souza", "Loja da Ana", "[Botão] Editar", "[Botão] Novo cartão")))
    }

    @Test
    fun homeOpensEachBluetoothJob() {
        val card = DigitalCard(name = "Ana Souza")
        val home = homeWith(card, 2)
        // Clicks the button with this label and returns the intent it started, which is null when
        // the button starts nothing.
        fun open(label: String) = Screens.button(home.window.decorView, label).performClick().let { shadowOf(home).nextStartedActivity }
        open("Enviar por Bluetooth").let { assertEquals(BluetoothActivity::class.java.name to card.id, it.component!!.className to it.getStringExtra("card_id")) }
        open("Disponibilizar por Bluetooth").let { assertEquals(BluetoothAvailabilityActivity::class.java.name to card.id, it.component!!.className to it.getStringExtra("card_id")) }
        // Receiving starts the same activity as sending, but with no extras at all, so the absence
        // of card_id selects receive mode.
        open("Receber por Bluetooth").let { assertEquals(BluetoothActivity::class.java.name to null, it.component!!.className to it.extras) }
        open("Buscar cartões próximos").let { assertTrue(it.getBooleanExtra("browse_offers", false)) }
        // With the only card in slot 2, a new card is sent to slot 1, the first free slot.
        open("Novo cartão").let { assertEquals(1, it.getIntExtra("slot", 0)) }
    }

    @Test
    fun deletesOwnCardAfterConfirmation() {
        val card = DigitalCard(name = "Ana Souza")
        val home = homeWith(card, 1)
        // Pressing the delete button alone only opens the dialog; nothing is removed until the
        // positive button is clicked.
        Screens.button(home.window.decorView, "Excluir").performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
        assertTrue(Screens.app.cards.own().isEmpty())
        // The home screen must refresh at once, so the deleted name disappears without opening the
        // activity again.
        assertTrue(!Screens.lines(home.window.decorView).contains("Ana Souza"))
    }
}
