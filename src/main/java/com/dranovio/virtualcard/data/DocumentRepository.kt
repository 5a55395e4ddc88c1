/*
 * Keeps PDF files in a private folder, each named by a random UUID, with a SQLite table holding
 * its name, search key, SHA-256 and size. store checks the hash, copies the file through a synced
 * temp file, renames it into place and then inserts the row. get, findHash and search map rows
 * back to Document. delete drops the row before the file, and cleanupStale removes day-old files
 * that have no row. The folder must exist or be creatable at construction, and close releases the
 * database helper.
 */
package com.dranovio.virtualcard.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import com.dranovio.virtualcard.bluetooth.CardProtocol
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.platform.PdfEmbeddedCard
import java.io.File
import java.util.UUID

/** Stores PDF documents in a folder, indexed by a SQLite table. */
class DocumentRepository(
    context: Context,
    name: String = "wallet_documents.db",
    directory: File = File(context.filesDir, "wallet_documents"),
) : AutoCloseable {
    data class Document(val id: String, val name: String, val sha256: String, val size: Long)
    data class Saved(val document: Document, val duplicate: Boolean)

    init {
        /**
         * mkdirs returns false when the folder already exists, so isDirectory covers that case;
         * any other failure aborts construction.
         */
        check(directory.mkdirs() || directory.isDirectory)
    }

    private val folder: File = directory

    private val helper = object : SQLiteOpenHelper(
        context,
        name,
        null,
        1,
        DatabaseErrorHandler {
            // Any corruption report throws here, so this handler leaves the stored PDFs in the
            // folder untouched.
            throw SQLiteDatabaseCorruptException("Banco de documentos indisponível; arquivos preservados.")
        },
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE documents(id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, " +
                    "search_key TEXT NOT NULL, sha256 TEXT UNIQUE NOT NULL, size INTEGER NOT NULL)",
            )
            // The index columns match the ORDER BY used by search.
            db.execSQL("CREATE INDEX documents_name ON documents(name COLLATE NOCASE, id)")
        }

        // The schema is version 1 and any upgrade request throws.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Migração de documentos não disponível.")
    }
    override fun close() = helper.close()
    fun file(id: String): File {
        require(DigitalCard.validId(id)) { "Documento inválido." }
        return File(folder, "$id.pdf")
    }

    /**
     * Positional reads rely on every query listing the columns as id, name, sha256, size.
     */
    private fun row(cursor: Cursor) = Document(
        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
    )

    fun get(id: String): Document {
        require(DigitalCard.validId(id))
        return with(helper.readableDatabase) {
            query(
                "documents", arrayOf("id", "name", "sha256", "size"), "id=?",
                arrayOf(id), null, null, null,
            ).use { cursor ->
                require(cursor.moveToFirst()) { "Documento não encontrado." }
                row(cursor)
            }
        }
    }

    fun findHash(hash: String): Document? = with(helper.readableDatabase) {
        query(
            "documents", arrayOf("id", "name", "sha256", "size"), "sha256=?",
            arrayOf(hash), null, null, null,
        ).use { cursor -> if (cursor.moveToFirst()) row(cursor) else null }
    }

    fun search(query: String, offset: Int, limit: Int = 30): List<Document> {
        require(offset >= 0 && limit in 1..100)
        val key = DigitalCard.searchKey(query)
            .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return with(helper.readableDatabase) {
            query(
                "documents", arrayOf("id", "name", "sha256", "size"),
                "search_key LIKE ? ESCAPE '\\'", arrayOf("%$key%"), null, null,
                "name COLLATE NOCASE, id", "$offset,$limit",
            ).use { cursor -> buildList { while (cursor.moveToNext()) add(row(cursor)) } }
        }
    }

    /**
     * Copies the source into the folder once its content matches the expected hash,
     * then records it in the table. Returns the stored document when the hash is
     * already known. The temp file is always removed, and the copied file too when
     * the row could not be recorded.
     */
    fun store(
        source: File,
        name: String,
        hash: String,
        beforeCommit: () -> Unit = {},
    ): Saved {
        // The upper bound is PDF_LIMIT, 32 MiB.
        require(source.length() in 8L..PdfEmbeddedCard.PDF_LIMIT)
        require(name.isNotBlank() && name.length <= 160 && name.none(Char::isISOControl))
        require(hash.matches(Regex("[a-f0-9]{64}"))) { "Documento modificado." }
        // The hash is recomputed from the file bytes, so a caller's hash that does not match the
        // content is rejected.
        require(PdfEmbeddedCard.hex(CardProtocol.hash(source)) == hash) { "Documento modificado." }
        // Known content returns the existing row with duplicate=true; nothing is copied and the
        // new name is ignored.
        findHash(hash)?.let { return Saved(it, true) }
        val document = Document(UUID.randomUUID().toString(), name, hash, source.length())
        val destination = file(document.id)
        val temp = File("${destination.path}.tmp")
        var committed = false
        try {
            source.inputStream().use { input ->
                temp.outputStream().use { output ->
                    input.copyTo(output)
                    // The copy is flushed to disk before the rename makes it visible under its
                    // final name.
                    output.fd.sync()
                }
            }
            check(temp.renameTo(destination)) { "Não foi possível gravar o documento." }
            // If beforeCommit throws, no row is written and the finally block deletes the renamed
            // file.
            beforeCommit()
            // A UNIQUE sha256 clash, such as the same content stored concurrently, throws here and
            // the copied file is removed.
            helper.writableDatabase.insertOrThrow(
                "documents", null,
                ContentValues().apply {
                    put("id", document.id)
                    put("name", document.name)
                    put("search_key", DigitalCard.searchKey(document.name))
                    put("sha256", hash)
                    put("size", document.size)
                },
            )
            committed = true
            return Saved(document, false)
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes a
            // partial copy.
            temp.delete()
            if (!committed) destination.delete()
        }
    }

    /** The file is removed only after its row is gone. */
    fun delete(id: String) {
        val pdf = file(id)
        // The row goes first; if the file delete then fails, the leftover file becomes a
        // cleanupStale candidate.
        require(helper.writableDatabase.delete("documents", "id=?", arrayOf(id)) == 1) {
            "Documento não encontrado."
        }
        pdf.delete()
    }

    /** Removes files older than a day whose id has no row in the table. */
    fun cleanupStale() {
        folder.listFiles().orEmpty()
            .filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            .forEach { file ->
                val id = file.name.removeSuffix(".tmp").removeSuffix(".pdf")
                // Only the no-row IllegalArgumentException from get deletes the file; other
                // errors, such as database failures, keep it.
                if (DigitalCard.validId(id) && runCatching { get(id) }.exceptionOrNull() is IllegalArgumentException) {
                    file.delete()
                }
            }
    }
}
