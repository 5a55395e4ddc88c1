/*
 * Keeps digital cards in a SQLite table. Own cards sit in slots 1 to 3, and received cards have no
 * slot. Each row stores the card's encoded JSON along with columns copied out of it for listing,
 * searching and tracking images. Reads for lists share one query helper that turns rows into
 * summaries. Writes run inside a transaction. After the transaction ends, image ids the row used
 * to reference go to cleanup, which removes from the image store any that no card still uses.
 */
package com.dranovio.virtualcard.data

import android.content.ContentValues
import android.content.Context
import com.dranovio.virtualcard.domain.DigitalCard

class CardRepository(
    context: Context,
    private val images: ImageStore,
    databaseName: String = "cards.db"
) : AutoCloseable {
    private val helper = CardDatabase(context, databaseName)

    override fun close() = helper.close()

    /**
     * Lists own cards by slot number, with no paging.
     */
    fun own(): List<CardSummary> = summaries(
        "bucket=?",
        arrayOf("own"),
        "slot",
        null
    )

    fun received(query: String, offset: Int, limit: Int = 30): List<CardSummary> {
        // The offset and limit become SQLite's "offset,limit" clause: offset 60 with limit 30
        // skips 60 matches and returns the next 30.
        require(offset >= 0 && limit in 1..100)
        // Escape LIKE wildcards so the query is matched literally.
        val normalized = DigitalCard.searchKey(query)
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        // Ordering by id after the case-insensitive name keeps pages stable when names repeat.
        return summaries(
            "bucket=? AND search_key LIKE ? ESCAPE '\\'",
            arrayOf("received", "%$normalized%"),
            "name COLLATE NOCASE, id",
            "$offset,$limit"
        )
    }

    /**
     * Columns are read by position in the projection order. The slot comes back null for received
     * cards.
     */
    private fun summaries(
        where: String,
        args: Array<String>,
        order: String,
        limit: String?
    ): List<CardSummary> = helper.readableDatabase.query(
        "cards",
        arrayOf("id", "name", "company", "slot"),
        where,
        args,
        null,
        null,
        order,
        limit
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    CardSummary(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        if (cursor.isNull(3)) null else cursor.getInt(3)
                    )
                )
            }
        }
    }

    fun get(id: String): StoredCard {
        // The id format is checked before querying, and a missing row throws as well.
        if (!DigitalCard.validId(id)) throw IllegalArgumentException("Identificador inválido.")
        return helper.readableDatabase.query(
            "cards",
            arrayOf("json", "slot"),
            "id=?",
            arrayOf(id),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw IllegalArgumentException("Cartão não encontrado.")
            }
            val card = CardJson.decode(cursor.getString(0))
            // Rejects a row whose stored JSON carries a different id than the row key.
            require(card.id == id) { "O identificador do JSON não corresponde ao registro." }
            StoredCard(card, if (cursor.isNull(1)) null else cursor.getInt(1))
        }
    }

    fun saveOwn(card: DigitalCard, slot: Int) {
        require(slot in 1..3) { "São permitidos três cartões próprios." }
        save(card, slot)
    }

    fun storeReceivedJson(payload: String) {
        val card = CardJson.decode(payload)
        // Absent logo or photo ids are skipped. Importing over an existing received card is always
        // allowed, because save's update flag defaults to true.
        require(listOfNotNull(card.logoId, card.photoId).all { images.exists(it) }) {
            "Importe as imagens antes do cartão."
        }
        save(card, null)
    }

    fun incomingState(id: String): IncomingState {
        require(DigitalCard.validId(id))
        return helper.readableDatabase.query(
            "cards",
            arrayOf("slot"),
            "id=?",
            arrayOf(id),
            null,
            null,
            null
        ).use { cursor ->
            when {
                // No row means NEW, a null slot means RECEIVED, and any slot means OWN.
                !cursor.moveToFirst() -> IncomingState.NEW
                cursor.isNull(0) -> IncomingState.RECEIVED
                else -> IncomingState.OWN
            }
        }
    }

    fun saveReceived(
        card: DigitalCard,
        update: Boolean,
        beforeCommit: () -> Unit
    ) {
        require(listOfNotNull(card.logoId, card.photoId).all { images.exists(it) }) {
            "Imagem ausente."
        }
        // beforeCommit runs inside the transaction, so if it throws, the write is rolled back.
        save(card, null, update, beforeCommit)
    }

    private fun save(
        card: DigitalCard,
        slot: Int?,
        allowUpdate: Boolean = true,
        beforeCommit: () -> Unit = {}
    ) {
        // Encoding happens before the transaction, so a card that fails to encode never touches
        // the database.
        val json = CardJson.encode(card)
        val database = helper.writableDatabase
        val oldImages = mutableListOf<String>()
        database.beginTransaction()
        try {
            database.query(
                "cards",
                arrayOf("slot", "logo", "photo"),
                "id=?",
                arrayOf(card.id),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val oldSlot = if (cursor.isNull(0)) null else cursor.getInt(0)
                    // An existing received card is only overwritten when the caller allowed
                    // updates.
                    if (slot == null && !allowUpdate) {
                        throw IllegalArgumentException("Este cartão já existe. Autorize a atualização.")
                    }
                    // The bucket and slot cannot change on save. For example, a card stored in
                    // slot 2 saved again with slot 3 fails, and so does an own card saved as
                    // received.
                    require(oldSlot == slot) {
                        "O cartão já pertence a outra seção ou espaço."
                    }
                    // Indexes 1 and 2 are the logo and photo columns of this query.
                    for (index in 1..2) {
                        if (!cursor.isNull(index)) oldImages += cursor.getString(index)
                    }
                }
            }
            val values = ContentValues().apply {
                put("id", card.id)
                put("bucket", if (slot == null) "received" else "own")
                if (slot == null) putNull("slot") else put("slot", slot)
                put("name", card.name)
                put("company", card.company)
                // Name, company, profession, and each link's title and URL are joined with spaces
                // and normalized by the same searchKey that received() applies to the query.
                put(
                    "search_key",
                    DigitalCard.searchKey(
                        listOf(
                            card.name,
                            card.company,
                            card.profession,
                            card.links.joinToString(" ") { "${it.title} ${it.url}" }
                        ).joinToString(" ")
                    )
                )
                put("json", json)
                put("logo", card.logoId)
                put("photo", card.photoId)
                put("updated_at", System.currentTimeMillis())
            }
            // Update first, and insert only when no row matched. This works as an upsert within
            // the transaction.
            val updated = database.update("cards", values, "id=?", arrayOf(card.id))
            if (updated == 0) {
                database.insertOrThrow("cards", null, values)
            }
            beforeCommit()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Cleanup runs only after a successful transaction. Ids the new card still references are
        // kept, because cleanup re-checks the table.
        cleanupImages(oldImages)
    }

    fun delete(id: String) {
        val database = helper.writableDatabase
        val old = mutableListOf<String>()
        database.beginTransaction()
        try {
            // Image ids are read before deleting, since the row will be gone afterwards.
            database.query("cards", arrayOf("logo", "photo"), "id=?", arrayOf(id), null, null, null)
                .use { cursor ->
                if (cursor.moveToFirst()) {
                    for (index in 0..1) {
                        if (!cursor.isNull(index)) old += cursor.getString(index)
                    }
                }
            }
            // A missing id throws here, and the transaction is rolled back.
            require(database.delete("cards", "id=?", arrayOf(id)) == 1) {
                "Cartão não encontrado."
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        cleanupImages(old)
    }

    // Deletes images no longer referenced by any card; failures are ignored.
    fun cleanupImages(candidates: Collection<String>) {
        // distinct avoids checking an id twice, such as one image used as both logo and photo. An
        // image is deleted only when no row references it in either column.
        candidates.distinct().forEach { imageId ->
            runCatching {
                helper.readableDatabase.rawQuery(
                "SELECT 1 FROM cards WHERE logo=? OR photo=? LIMIT 1",
                arrayOf(imageId, imageId)
                ).use { cursor ->
                    if (!cursor.moveToFirst()) images.delete(imageId)
                }
            }
        }
    }
}
