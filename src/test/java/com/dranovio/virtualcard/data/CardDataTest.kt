/*
 * Checks the card repository, the image store and the editor draft against the app's Robolectric
 * storage. Own cards occupy numbered slots whose range and uniqueness are enforced, and received
 * cards stay apart from own ones. Images that no saved card refers to can be removed. An editor
 * draft normalises its raw fields into a card and survives a serialize-and-restore round trip
 * without losing the raw values.
 */
package com.dranovio.virtualcard.data

import android.database.sqlite.SQLiteConstraintException
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.png
import com.dranovio.virtualcard.Screens.refused
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.ImageFrame
import com.dranovio.virtualcard.domain.ImageShape
import com.dranovio.virtualcard.domain.LinkKind
import com.dranovio.virtualcard.ui.DraftLink
import com.dranovio.virtualcard.ui.EditorDraft
import java.io.File
import java.io.InputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardDataTest {
    private val app = Screens.app

    @Test
    fun repositoryKeepsOwnCardsInTheirSlots() {
        val own = DigitalCard(name = "Ana")
        // Slot 4 is refused because only three own cards are allowed.
        refused("São permitidos três cartões próprios.") { app.cards.saveOwn(own, 4) }
        app.cards.saveOwn(own, 2)
        app.cards.saveOwn(DigitalCard(name = "Bia"), 1)
        // own() lists cards by slot, so Bia in slot 1 comes before Ana in slot 2.
        assertEquals(listOf("Bia", "Ana"), app.cards.own().map { it.name })
        // Moving an already saved own card to another slot is refused.
        refused("O cartão já pertence a outra seção ou espaço.") { app.cards.saveOwn(own.copy(name = "Ana B"), 3) }
        // A new card in the occupied slot 1 fails on a database constraint rather than with a
        // refusal.
        assertThrows(SQLiteConstraintException::class.java) { app.cards.saveOwn(DigitalCard(name = "Caio"), 1) }
        val received = DigitalCard(name = "Duda")
        app.cards.storeReceivedJson(CardJson.encode(received))
        // The id of a received card cannot be saved as an own card.
        refused("O cartão já pertence a outra seção ou espaço.") { app.cards.saveOwn(received, 3) }
        assertEquals(IncomingState.OWN, app.cards.incomingState(own.id))
        assertEquals(IncomingState.RECEIVED, app.cards.incomingState(received.id))
        assertEquals(IncomingState.NEW, app.cards.incomingState(UUID.randomUUID().toString()))
    }

    @Test
    fun imageStoreRefusesBadImagesAndCleanupKeepsUsedOnes() {
        val folder = File(app.filesDir, "card_images")
        // This stream never ends; importStream must stop at its 20 MB limit and leave no partial
        // file in card_images.
        val endless = object : InputStream() { override fun read() = 0 }
        refused("Escolha uma imagem de até 20 MB.") { app.images.importStream(endless) }
        assertTrue(folder.listFiles().orEmpty().isEmpty())

        val used = app.images.importStream(png())
        val unused = app.images.importStream(png())
        assertTrue(app.images.exists(used) && app.images.exists(unused))
        app.cards.saveOwn(DigitalCard(name = "Ana", logoId = used), 1)
        // Both ids are offered for cleanup, but only the one that no saved card refers to is
        // removed.
        app.cards.cleanupImages(listOf(used, unused))
        assertTrue(app.images.exists(used))
        assertFalse(app.images.exists(unused))
    }

    @Test
    fun editorDraftNormalisesRefusesAndSurvivesRestore() {
        // The draft holds raw input; card() trims the name and title, normalises the phone and
        // drops the link whose value is blank, leaving one link.
        val draft = EditorDraft(UUID.randomUUID().toString(), 2).apply {
            name = "  Ana  "
            links += DraftLink(" Telefone ", "+55 (11) 9999-0000", LinkKind.PHONE)
            links += DraftLink("Site", "  ", LinkKind.WEBSITE)
            photoFrame = ImageFrame(ImageShape.HEXAGON, 2.5, .2, .8)
            pendingImages += UUID.randomUUID().toString()
        }
        val card = draft.card()
        assertEquals("Ana", card.name)
        assertEquals(listOf("Telefone" to "tel:+551199990000"), card.links.map { it.title to it.url })

        // restore(serialize()) gives back the untrimmed name, both links, the pending images and
        // the frame, so serialize is stable across the round trip.
        val restored = EditorDraft.restore(draft.serialize())
        assertEquals(draft.serialize(), restored.serialize())
        assertEquals("  Ana  ", restored.name)
        assertEquals(2, restored.links.size)
        assertEquals(draft.pendingImages, restored.pendingImages)
        assertEquals(draft.photoFrame, restored.photoFrame)

        // A blank name and a too-short phone are refused only when card() is called, not when the
        // fields are set.
        draft.name = " "
        refused("Informe um nome de até 100 caracteres.") { draft.card() }
        draft.name = "Ana"
        draft.links[0].value = "12"
        refused("Informe o telefone com DDD.") { draft.card() }
    }
}
