/*
 * Copies a picked or streamed PDF into its own random subfolder of the cache, checks that it is a
 * renderable PDF, and decodes any embedded card envelope into a payload and card. The result is a
 * Prepared handle that owns that folder. The caller passes it either to importCard, which needs a
 * payload, or to storeDocument, which refuses files that decoded to a card. Closing the Prepared
 * releases the payload and deletes the folder, and cleanupStale removes folders left behind for
 * more than a day.
 */
package com.dranovio.virtualcard.platform

import android.content.ContentResolver
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.dranovio.virtualcard.bluetooth.CardProtocol
import com.dranovio.virtualcard.bluetooth.CardTransferStore
import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.data.CardRepository
import com.dranovio.virtualcard.data.DocumentRepository
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.domain.DigitalCard
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Prepara PDFs recebidos numa pasta temporária do cache, para importação como cartão
 * reimportável ou armazenamento como documento.
 */
class PdfImportStore(
    private val context: Context,
    private val cards: CardRepository,
    private val images: ImageStore,
    private val documents: DocumentRepository,
) {
    /**
     * Owns the session folder that holds source. close() deletes source.parentFile, so source must
     * stay directly inside that folder.
     */
    class Prepared(
        val source: File,
        val displayName: String,
        val hash: String,
        val payload: CardProtocol.Payload?,
        val card: DigitalCard?,
    ) : Closeable {
        override fun close() {
            payload?.close()
            CardProtocol.clean(source.parentFile!!)
        }
    }

    /**
     * Only content URIs are accepted. The display name falls back to "Documento.pdf" when the
     * query returns a null cursor or no row.
     */
    fun prepare(uri: Uri): Prepared {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "Escolha um arquivo pelo seletor do Android." }
        val name = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "Documento.pdf"
        return (context.contentResolver.openInputStream(uri) ?: error("")).use { prepare(it, name) }
    }

    /**
     * took hands ownership of the session folder to the returned Prepared. Any thrown error before
     * that point closes the payload and deletes the folder in finally.
     */
    fun prepare(input: InputStream, name: String): Prepared {
        val parent = File(context.cacheDir, "pdf_imports").apply { check(mkdirs() || isDirectory) }
        val session = File(parent, UUID.randomUUID().toString()).apply { check(mkdir()) }
        val source = File(session, "source.pdf")
        var payload: CardProtocol.Payload? = null
        var took = false
        try {
            source.outputStream().use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                // Prazo de 60 s para a leitura completa do arquivo.
                val deadline = System.nanoTime() + 60_000_000_000
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // Both limits are checked after each read and before its chunk is written. The
                    // deadline cannot interrupt a single read that blocks.
                    require(total <= PdfEmbeddedCard.PDF_LIMIT) { "Escolha um PDF de até 32 MB." }
                    require(System.nanoTime() <= deadline) { "Tempo de leitura do PDF esgotado." }
                    out.write(buf, 0, n)
                }
                // Forces the bytes to disk before validatePdf and the envelope reader reopen the
                // file.
                out.fd.sync()
            }
            validatePdf(source)
            val envelope = PdfEmbeddedCard.read(source)
            payload = envelope?.let { PdfCardPayload.decode(it, session) }
            val card = payload?.let { CardJson.decode(it.json) }
            took = true
            return Prepared(
                source,
                documentName(name),
                PdfEmbeddedCard.hex(CardProtocol.hash(source)),
                payload,
                card,
            )
        } finally {
            if (!took) {
                payload?.close()
                CardProtocol.clean(session)
            }
        }
    }

    /** Importa o cartão embutido no PDF pelo transporte de cartões. */
    fun importCard(prepared: Prepared, update: Boolean, check: () -> Unit = {}): DigitalCard {
        val payload = prepared.payload
            ?: error("Este PDF é um documento, não um cartão reimportável.")
        return CardTransferStore(cards, images, context.cacheDir).import(
            payload,
            update,
            check,
        )
    }

    /**
     * Refuses a PDF whose payload decoded to a card. Otherwise it stores the cached source with
     * the hash computed in prepare.
     */
    fun storeDocument(prepared: Prepared, name: String = prepared.displayName, check: () -> Unit = {}) =
        if (prepared.card != null) throw IllegalArgumentException("Use a importação nativa para este cartão.")
        else documents.store(prepared.source, name, prepared.hash, check)

    companion object {
        // A folder counts as stale when its lastModified is more than 24 hours old. Its subfolders
        // are cleaned before the folder itself.
        fun cleanupStale(context: Context) {
            File(context.cacheDir, "pdf_imports").listFiles()
                ?.filter { dir -> dir.isDirectory && System.currentTimeMillis() - dir.lastModified() > 24 * 60 * 60 * 1000L }
                ?.forEach { dir ->
                    dir.listFiles()?.filter { it.isDirectory && it.name.startsWith("") }
                        ?.forEach { CardProtocol.clean(it) }
                    CardProtocol.clean(dir)
                }
        }

        // Keeps only the last path segment after either slash, drops control characters, and caps
        // it at 156 chars before adding the suffix. For example "a/b\\Contrato" becomes
        // "Contrato.pdf", and "scan.PDF" stays as is because the check ignores case.
        fun documentName(raw: String): String {
            val base = raw.substringAfterLast('/').substringAfterLast('\\')
                .filterNot(Char::isISOControl).trim().take(156)
                .ifBlank { "Documento" }
            return if (base.endsWith(".pdf", true)) base else "$base.pdf"
        }

        // Returns the page count. The cheap size and "%PDF-" header checks run before PdfRenderer
        // opens the file. The renderer's SecurityException for password protection is rethrown as
        // IllegalArgumentException, like the other rejections.
        fun validatePdf(file: File): Int {
            require(file.length() in 8L..PdfEmbeddedCard.PDF_LIMIT) { "Escolha um PDF de até 32 MB." }
            file.inputStream().use { input ->
                val header = ByteArray(5)
                require(input.read(header) == 5)
                require(String(header, Charsets.US_ASCII) == "%PDF-") { "O arquivo não é um PDF." }
            }
            return try {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        require(renderer.pageCount in 1..200) { "PDF deve ter de 1 a 200 páginas." }
                        return renderer.pageCount
                    }
                }
            } catch (e: SecurityException) {
                throw IllegalArgumentException("PDF protegido por senha não é aceito nesta etapa.", e)
            }
        }
    }
}
