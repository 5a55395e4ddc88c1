/*
 * Runs the storage and PDF rules of the app against real files in the Robolectric cache directory.
 * PDFs are built in memory with LinkedPdfWriter or PDFBox, written to temporary files by file, and
 * then read back through PdfEmbeddedCard, PdfImportStore or the document store. Each refusal is
 * checked through refused with its exact user-facing message, so changing a message text breaks
 * these tests. Card JSON decoding and the received-card search are checked through the app's
 * shared card store.
 */
package com.dranovio.virtualcard.platform

import com.dranovio.virtualcard.Screens
import com.dranovio.virtualcard.Screens.refused
import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.ImageFrame
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfRulesTest {
    private val app = Screens.app

    /**
     * Each call makes a new temporary file, so tests never share a PDF file on disk.
     */
    private fun file(bytes: ByteArray) = File.createTempFile("test", ".pdf", app.cacheDir).apply { writeBytes(bytes) }

    /**
     * Writes one page of 10 by 10 with a single link and an optional embedded card package, and
     * returns the finished PDF bytes.
     */
    private fun linked(link: PdfLink, cardPackage: ByteArray? = null) = ByteArrayOutputStream().also {
        LinkedPdfWriter.write(listOf(PdfPage(byteArrayOf(1, 2, 3), 10, 10, listOf(link))), it, cardPackage)
    }.toByteArray()

    @Test
    fun linkedPdfWriterRefusesUnsafeLinksAndBadRectangles() {
        // Only the scheme of the URL differs from the accepted link used below, so the scheme
        // check alone causes this refusal.
        refused("Link inseguro no PDF.") { linked(PdfLink(0f, 0f, 10f, 10f, "javascript:alert(1)")) }
        // Both rectangles use a coordinate, 600 or 20, that lies beyond the 10 by 10 page that
        // linked builds.
        refused("Área de link inválida.") { linked(PdfLink(0f, 0f, 600f, 10f, "https://example.com")) }
        refused("Área de link inválida.") { linked(PdfLink(0f, 20f, 10f, 10f, "https://example.com")) }
    }

    @Test
    fun embeddedCardIsReadBackOnlyWhenUntouched() {
        // The 64 bytes run from 0 to 63, so a mismatch in any position shows in the array
        // comparison.
        val cardPackage = ByteArray(64) { it.toByte() }
        val pdf = linked(PdfLink(0f, 0f, 10f, 10f, "https://example.com"), cardPackage)
        assertArrayEquals(cardPackage, PdfEmbeddedCard.read(file(pdf)))
        // A PDF written without a package reads back as null rather than being refused.
        assertNull(PdfEmbeddedCard.read(file(linked(PdfLink(0f, 0f, 10f, 10f, "https://example.com")))))
        // Finds the embedded file's stream data: the first "stream\n" after the EmbeddedFile
        // dictionary, plus 7 for the length of that keyword and its newline.
        val start = String(pdf, Charsets.ISO_8859_1).indexOf("stream\n", String(pdf, Charsets.ISO_8859_1).indexOf("/Type /EmbeddedFile /Subtype")) + 7
        // copyOf leaves pdf unchanged for the version check below; only the eleventh byte of the
        // stream data changes, and it must fail the integrity check.
        val tampered = pdf.copyOf().also { it[start + 10] = 99 }
        refused("Integridade do pacote PDF inválida.") { PdfEmbeddedCard.read(file(tampered)) }
        // ISO-8859-1 maps each byte to one character and back, so the binary stream survives this
        // text edit and only the version number differs.
        val otherVersion = String(pdf, Charsets.ISO_8859_1).replace("/EDVisitCard << /Version 1", "/EDVisitCard << /Version 2")
        refused("Versão de pacote PDF não suportada.") { PdfEmbeddedCard.read(file(otherVersion.toByteArray(Charsets.ISO_8859_1))) }
    }

    @Test
    fun pdfNamesMakeSafeStemsAndReserveTheNextFreeNumber() {
        // Accents are folded, the separators and the "&" collapse to single underscores, and the
        // leading and trailing spaces and dots leave no underscore behind.
        assertEquals("joao_da_silva_cia", PdfNames.slug("  João da Silva & Cia. ", "x"))
        assertEquals("contato", PdfNames.slug("***", "contato"))
        // The expected value has no trailing underscore and drops " b", so the length cut happens
        // before the separator.
        assertEquals("a".repeat(119), PdfNames.slug("a".repeat(119) + " b", "x"))
        assertEquals("medica_contato_", PdfNames.stem("Médica", ""))
        val folder = File(app.cacheDir, "names")
        // The first reservation already holds the name on disk, so the next call on the same stem
        // gets number 02 and not 01 again.
        assertEquals("medica_contato_01.pdf", PdfNames.reserve(folder, "medica_contato_", 0).file.name)
        assertEquals(PdfNames.Reservation(File(folder, "medica_contato_02.pdf"), 2), PdfNames.reserve(folder, "medica_contato_", 0))
        // Stems with a path part or with capital letters are rejected outright rather than
        // cleaned.
        assertThrows(IllegalArgumentException::class.java) { PdfNames.reserve(folder, "../x_", 0) }
        assertThrows(IllegalArgumentException::class.java) { PdfNames.reserve(folder, "Medica_contato_", 0) }
    }

    @Test
    fun validatePdfChecksSizeHeaderAndPassword() {
        // A tiny file is refused with the size message as well, so that message covers a lower
        // bound as well as the 32 MB upper bound.
        refused("Escolha um PDF de até 32 MB.") { PdfImportStore.validatePdf(file(byteArrayOf(37, 80, 68, 70))) }
        refused("O arquivo não é um PDF.") { PdfImportStore.validatePdf(file("texto simples, não PDF".toByteArray())) }
        val plain = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(out) } }
        assertEquals(2, PdfImportStore.validatePdf(file(plain.toByteArray())))
        val locked = ByteArrayOutputStream().also { out ->
            PDDocument().use {
                it.addPage(PDPage())
                // A user password of "senha" with a 128-bit key makes the file need a password to
                // open, which must lead to a refusal rather than a page count.
                it.protect(StandardProtectionPolicy("dono", "senha", AccessPermission()).apply { encryptionKeyLength = 128 })
                it.save(out)
            }
        }
        refused("PDF protegido por senha não é aceito nesta etapa.") { PdfImportStore.validatePdf(file(locked.toByteArray())) }
    }

    @Test
    fun cardJsonReadsBothSchemasAndRefusesOthers() {
        val id = UUID.randomUUID().toString()
        val v1 = """{"schemaVersion":1,"id":"$id","name":"Ana","primaryColor":"#185C9E","accentColor":"#185C9E","links":[]}"""
        val card = CardJson.decode(v1)
        assertEquals(DigitalCard(id = id, name = "Ana"), card)
        assertEquals(ImageFrame.photo(), card.photoFrame)
        assertEquals(card, CardJson.decode(CardJson.encode(card)))
        // Version 2 is a known schema, so a body in the version 1 shape fails as malformed JSON;
        // only an unknown version such as 3 gets the unsupported-version message.
        assertThrows(JSONException::class.java) { CardJson.decode(v1.replace("\"schemaVersion\":1", "\"schemaVersion\":2")) }
        refused("Versão de cartão não suportada. Seus dados foram preservados.") { CardJson.decode(v1.replace("\"schemaVersion\":1", "\"schemaVersion\":3")) }
        // An unknown link kind makes the whole card fail to decode rather than dropping that one
        // link.
        assertThrows(IllegalArgumentException::class.java) {
            CardJson.decode(v1.replace("\"links\":[]", "\"links\":[{\"title\":\"X\",\"url\":\"https://x.com\",\"kind\":\"FAX\"}]"))
        }
    }

    @Test
    fun receivedSearchMatchesPercentAndUnderscoreLiterally() {
        // The percent sign and the underscore are wildcards in SQL LIKE, so the search must treat
        // them as literal text or "1000 Café" and "LojaXY" would match too.
        listOf("100% Café", "1000 Café", "Loja_X", "LojaXY").forEach { app.cards.storeReceivedJson(CardJson.encode(DigitalCard(name = it))) }
        assertEquals(listOf("100% Café"), app.cards.received("%", 0).map { it.name })
        assertEquals(listOf("Loja_X"), app.cards.received("_", 0).map { it.name })
        // "cafe" matches "Café" in both names, so the search ignores accents and case.
        assertEquals(setOf("1000 Café", "100% Café"), app.cards.received("cafe", 0).map { it.name }.toSet())
    }

    @Test
    fun documentsAreStoredOnceAndOrphansCleanedUp() {
        val source = file("%PDF-1.4 conteúdo".toByteArray())
        val hash = PdfEmbeddedCard.digest(source.readBytes())
        val first = app.documents.store(source, "a.pdf", hash)
        assertFalse(first.duplicate)
        val again = app.documents.store(source, "b.pdf", hash)
        assertTrue(again.duplicate)
        assertEquals(first.document, again.document)
        // replace swaps every occurrence of the hash's first character, so the hash passed in can
        // never equal the file's digest.
        refused("Documento modificado.") { app.documents.store(source, "c.pdf", hash.replace(hash[0], if (hash[0] == 'a') 'b' else 'a')) }

        // Two days in milliseconds, with 86,400,000 ms per day, set as the modification time of
        // both files.
        val old = System.currentTimeMillis() - 2 * 86_400_000L
        val kept = app.documents.file(first.document.id).apply { setLastModified(old) }
        val orphan = app.documents.file(UUID.randomUUID().toString()).apply { writeText("x"); setLastModified(old) }
        app.documents.cleanupStale()
        assertTrue(kept.isFile)
        // Both files are equally old, so only a file that belongs to no stored document is removed
        // by cleanupStale.
        assertFalse(orphan.exists())
        app.documents.delete(first.document.id)
        assertFalse(kept.exists())
        // Deleting the same id a second time is refused instead of being ignored.
        refused("Documento não encontrado.") { app.documents.delete(first.document.id) }
    }
}
