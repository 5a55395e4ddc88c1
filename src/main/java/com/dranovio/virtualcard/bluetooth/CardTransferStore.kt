/*
 * Packages one of the user's own cards for a Bluetooth send, and checks and stores a card that was
 * received. snapshot encodes the card as JSON, copies its logo and photo into a new "bt-out-" temp
 * folder and builds a header holding sizes and hashes. It returns all of this as a Snapshot, and
 * closing the Snapshot deletes the folder. import works the other way: it checks the JSON and each
 * image against the header, imports the images under local ids, rewrites the card to use them and
 * saves it. The check callback runs between steps so that a cancelled transfer stops early.
 */
package com.dranovio.virtualcard.bluetooth

import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.data.CardRepository
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.data.IncomingState
import com.dranovio.virtualcard.domain.DigitalCard
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID

class CardTransferStore(
    private val cards: CardRepository,
    private val images: ImageStore,
    private val cache: File
) {
    class Snapshot(
        val header: CardProtocol.Header,
        val json: ByteArray,
        val images: Map<String, File>,
        private val directory: File
    ) : Closeable {
        override fun close() = CardProtocol.clean(directory)
    }

    fun snapshot(id: String): Snapshot {
        val stored = cards.get(id)
        // Only stored entries with a non-null slot can be sent, and other entries fail before any
        // folder is created.
        require(stored.slot != null) { "Selecione um cartão próprio." }
        val card = stored.card
        val json = CardJson.encode(card).toByteArray(Charsets.UTF_8)
        // JSON_LIMIT bytes of UTF-8 JSON is the most a transfer carries; larger cards are refused
        // before any file is written.
        require(json.size <= CardProtocol.JSON_LIMIT) { "JSON excede o limite Bluetooth." }

        // The "bt-out-" prefix lets cleanupStale find this folder later if the Snapshot is never
        // closed.
        val dir = Files.createTempDirectory(cache.toPath(), "bt-out-").toFile()
        try {
            // distinct() means a card using the same id for logo and photo ships one file, and
            // copies are named by position, for example logo 0.image and photo 1.image.
            val imageFiles = listOfNotNull(card.logoId, card.photoId).distinct()
                .mapIndexed { index, imageId ->
                    val source = images.shareFile(imageId)
                    // Empty images and images over IMAGE_LIMIT (4 MiB) are refused.
                    require(source.length() in 1L..CardProtocol.IMAGE_LIMIT) { "Imagem excede 4 MB." }
                    imageId to source.copyTo(File(dir, "$index.image"))
                }
                .toMap()
            val header = CardProtocol.Header(
                UUID.randomUUID().toString(),
                cardId = card.id,
                name = card.name,
                company = card.company,
                jsonSize = json.size,
                jsonHash = CardProtocol.hash(json),
                assets = imageFiles.map { (id, file) ->
                    CardProtocol.Asset(id, file.length().toInt(), CardProtocol.hash(file))
                }
            )
            CardProtocol.validate(header)
            return Snapshot(header, json, imageFiles, dir)
        } catch (exception: Throwable) {
            // Any failure, including a failed validate, deletes the folder and copies before
            // rethrowing, so only a returned Snapshot owns the directory.
            CardProtocol.clean(dir)
            throw exception
        }
    }

    /**
     * check should throw to abort. It runs first, before each image, before saving, and is also
     * handed to saveReceived.
     */
    fun import(
        payload: CardProtocol.Payload,
        update: Boolean,
        check: () -> Unit = {}
    ): DigitalCard {
        // The finally block passes these ids to cards.cleanupImages whether the import returns or
        // throws.
        val importedImages = mutableListOf<String>()
        try {
            check()
            CardProtocol.validate(payload.header)
            val json = payload.json.toByteArray(Charsets.UTF_8)
            // Both the byte length and the hash of the UTF-8 bytes must match the header, and
            // MessageDigest.isEqual compares the hashes in constant time.
            require(json.size == payload.header.jsonSize &&
                MessageDigest.isEqual(CardProtocol.hash(json), payload.header.jsonHash)
            ) { "JSON modificado." }
            val card = CardJson.decode(payload.json)
            require(
                card.id == payload.header.cardId &&
                    card.name == payload.header.name &&
                    card.company == payload.header.company
            ) { "Resumo não corresponde ao cartão." }
            // OWN is always refused, RECEIVED goes on only when update is true, and any other
            // state goes on.
            when (cards.incomingState(card.id)) {
                IncomingState.OWN -> error("O UUID pertence a um cartão próprio.")
                IncomingState.RECEIVED -> require(update) { "Atualização não autorizada." }
                else -> Unit
            }
            val expectedAssets = listOfNotNull(card.logoId, card.photoId).toSet()
            // The card's image ids must equal both the received file keys and the header asset
            // ids, so an extra or missing image fails here.
            require(expectedAssets == payload.images.keys &&
                expectedAssets == payload.header.assets.map { it.id }.toSet()
            ) { "Manifesto não corresponde às imagens." }

            val replacements = mutableMapOf<String, String>()
            expectedAssets.forEach { original ->
                check()
                val file = payload.images.getValue(original)
                // single throws if the header lists the same asset id more than once.
                val asset = payload.header.assets.single { it.id == original }
                require(file.length() == asset.size.toLong() &&
                    MessageDigest.isEqual(CardProtocol.hash(file), asset.hash)
                ) { "Imagem modificada." }
                val id = file.inputStream().use(images::importStream)
                importedImages.add(id)
                // Maps the sender's image id to the new local id that importStream returned.
                replacements[original] = id
            }
            check()
            // If logo "a" was imported as "x", local.logoId becomes "x", and a null id stays null.
            val local = card.copy(
                logoId = card.logoId?.let(replacements::getValue),
                photoId = card.photoId?.let(replacements::getValue)
            )
            cards.saveReceived(local, update, check)
            return local
        } finally {
            cards.cleanupImages(importedImages)
        }
    }

    companion object {
        // Removes transfer folders left behind for more than a day.
        fun cleanupStale(cache: File) = cache.listFiles().orEmpty().filter {
            it.isDirectory &&
                (it.name.startsWith("bt-in-") || it.name.startsWith("bt-out-")) &&
                System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60_000
        }.forEach(CardProtocol::clean)
    }
}
