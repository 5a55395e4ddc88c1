/*
 * Drives PDF export, PDF import and the wallet screens through MainActivity under Robolectric.
 * export taps the export button and checks that the share chooser wraps an ACTION_SEND whose
 * stream comes from the app's file provider. It then returns the one file in cache/pdf. pick
 * registers bytes under a content URI and hands that URI back as the picker's result. The tests
 * check that the card travels inside the PDF, that imports respect own cards and consent, that a
 * plain PDF is stored once as a document, and that the wallet pages and searches received cards.
 */
package com.dranovio.virtualcard.platform

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.core.content.FileProvider
import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.click
import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.data.IncomingState
import com.dranovio.virtualcard.domain.CardLink
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.LinkKind
import com.dranovio.virtualcard.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PdfJobsTest {
    private val app = Screens.app
    /**
     * The two links let the export test look for each URL inside the file.
     */
    private val card = DigitalCard(
        name = "Ana Souza", company = "Loja da Ana", profession = "Designer",
        links = listOf(CardLink("Site", "https://example.com/ana", LinkKind.WEBSITE), CardLink("Telefone", "tel:+5511999990000", LinkKind.PHONE)),
    )

    @Before
    fun forgetEarlierTestDirectories() {
        // FileProvider caches its roots per authority for the whole JVM, while each Robolectric
        // test gets new app directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each call builds a new activity and settles it before returning it.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screens.settle() }
    private fun lines(activity: Activity) = Screens.lines(activity.window.decorView)
    private fun pick(home: MainActivity, bytes: ByteArray, name: String) {
        val uri = Uri.parse("content://picked/$name")
        shadowOf(home.contentResolver).registerInputStream(uri, bytes.inputStream())
        click(home, "Importar PDF")
        // Answers the activity's last started-for-result intent with RESULT_OK and the registered
        // URI, as a document picker would.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Screens.settle()
    }

    private fun export(home: MainActivity): File {
        click(home, "Exportar PDF")
        Screens.settle()
        val chooser = shadowOf(home).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.dranovio.virtualcard.files", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // single() also fails the test unless exactly one PDF was written to cache/pdf.
        return File(app.cacheDir, "pdf").listFiles()!!.single()
    }

    @Test
    fun exportedPdfCarriesTheCardAndItsLinks() {
        app.cards.saveOwn(card, 1)
        val file = export(home())
        // The expected name joins the lowercase profession and name with underscores and ends in
        // 01.
        assertEquals("designer_ana_souza_01.pdf", file.name)
        // The embedded card is read back and decoded, and must equal the saved card; close then
        // releases the payload.
        val payload = PdfCardPayload.decode(PdfEmbeddedCard.read(file)!!, app.cacheDir)
        assertEquals(card, CardJson.decode(payload.json))
        payload.close()
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        // Each URL must appear in the raw file bytes as lowercase hex, so the links are checked as
        // they are written in the PDF.
        card.links.forEach { link -> assertTrue(link.url, text.contains(link.url.toByteArray().joinToString("") { "%02x".format(it) })) }
    }

    @Test
    fun cardPdfImportsAsReceivedCardAndUpdatesOnlyAfterConsent() {
        app.cards.saveOwn(card, 1)
        val bytes = export(home()).readBytes()
        // While the card is still an own card, importing the exported PDF is refused with the
        // own-UUID message, and use closes the prepared import either way.
        val own = PdfImportStore(app, app.cards, app.images, app.documents).prepare(bytes.inputStream(), "a.pdf")
        assertEquals("O UUID pertence a um cartão próprio.", runCatching { own.use { PdfImportStore(app, app.cards, app.images, app.documents).importCard(it, false) } }.exceptionOrNull()?.message)
        // Once the own card is deleted, the same file imports as a received card.
        app.cards.delete(card.id)

        val wallet = home()
        pick(wallet, bytes, "a.pdf")
        assertEquals(IncomingState.RECEIVED, app.cards.incomingState(card.id))
        assertTrue(lines(wallet).toString(), lines(wallet).containsAll(listOf("Cartão importado: Ana Souza", "[Botão] Ana Souza\nLoja da Ana")))

        // A second import of the same card asks before updating, and confirming with the positive
        // button imports it again.
        pick(wallet, bytes, "a.pdf")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Atualizar cartão recebido?", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
        assertTrue(lines(wallet).contains("Cartão importado: Ana Souza"))

        click(wallet, "Ana Souza\nLoja da Ana")
        Screens.settle()
        val opened = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The link button in the card dialog starts ACTION_VIEW for the site URL.
        Screens.button(opened.window!!.decorView, "Site\nhttps://example.com/ana").performClick()
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/ana")).toUri(0), shadowOf(wallet).nextStartedActivity.toUri(0))
        // After the dialog's positive button, the card id reports NEW again.
        opened.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
        assertEquals(IncomingState.NEW, app.cards.incomingState(card.id))
    }

    @Test
    fun plainPdfIsKeptAsDocumentOnceAndFoundBySearch() {
        // A one-page PDF with no embedded card.
        val plain = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }.toByteArray()
        val wallet = home()
        pick(wallet, plain, "plano.pdf")
        // The document is stored as Documento.pdf rather than under the picked file name, and
        // search finds it from the lowercase prefix docu.
        assertTrue(lines(wallet).containsAll(listOf("Documento guardado: Documento.pdf", "[Botão] Abrir")))
        assertEquals(listOf("Documento.pdf"), app.documents.search("docu", 0).map { it.name })
        // Importing the same bytes again is recognised as an already stored document.
        pick(wallet, plain, "plano.pdf")
        assertTrue(lines(wallet).contains("Este documento já está guardado: Documento.pdf"))
        // Abrir opens the PDF with ACTION_VIEW through a file provider URI.
        click(wallet, "Abrir")
        val view = shadowOf(wallet).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("com.dranovio.virtualcard.files", view.data!!.authority)
        val search = Screens.find(wallet.window.decorView) { it is EditText && it.hint == "Buscar documentos" } as EditText
        // A query with no match hides the open button; clearing the query shows the document again
        // so that it can be deleted.
        search.setText("outro")
        Screens.settle()
        assertTrue(!lines(wallet).contains("[Botão] Abrir"))
        search.setText("")
        Screens.settle()
        click(wallet, "Excluir documento")
        Screens.settle()
        assertTrue(app.documents.search("", 0).isEmpty())
    }

    @Test
    fun walletSearchesAndPagesReceivedCards() {
        (1..31).forEach { app.cards.storeReceivedJson(CardJson.encode(DigitalCard(name = "Contato %02d".format(it)))) }
        app.cards.storeReceivedJson(CardJson.encode(DigitalCard(name = "Zélia")))
        val wallet = home()
        assertEquals(30, lines(wallet).count { it.startsWith("[Botão] Contato") })
        click(wallet, "Carregar mais")
        Screens.settle()
        assertEquals(31, lines(wallet).count { it.startsWith("[Botão] Contato") })
        assertTrue(lines(wallet).contains("[Botão] Zélia"))
        assertTrue(!lines(wallet).contains("[Botão] Carregar mais"))
        (Screens.find(wallet.window.decorView) { it is EditText && it.hint == "Buscar cartões recebidos" } as EditText).setText("zelia")
        Screens.settle()
        assertEquals(listOf("[Botão] Zélia"), lines(wallet).filter { it.startsWith("[Botão] Contato") || it.startsWith("[Botão] Z") })
    }
}
