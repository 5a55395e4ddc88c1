package com.dranovio.virtualcard.ui

import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.domain.DigitalCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun startShowsHomeWithSavedOwnCard() {
        Screens.app.cards.saveOwn(DigitalCard(name = "Ana Souza", company = "Loja da Ana"), 1)
        val launch = Screens.app.packageManager.getLaunchIntentForPackage(Screens.app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Screens.settle()
        val lines = Screens.lines(home.window.decorView)
        assertTrue(lines.toString(), lines.containsAll(listOf("ED Visit Card", "Ana Souza", "Loja da Ana", "[Botão] Editar", "[Botão] Novo cartão")))
    }
}
