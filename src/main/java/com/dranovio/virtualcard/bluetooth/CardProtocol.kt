/*
 * Defines a length-prefixed binary protocol for moving a card over a stream: a header with magic,
 * version, ids, summary text, JSON size and SHA-256, and up to two image assets, then short
 * control replies, then the raw payload bytes. Every read mirrors its write field for field, so
 * both sides must use the same calls in the same order. Headers are validated on both write and
 * read, and payload bytes are hashed while copied so that a mismatch aborts. Received images land
 * in a temp directory owned by the returned Payload, which deletes it on close.
 */
package com.dranovio.virtualcard.bluetooth

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID

object CardProtocol {
    const val VERSION = 1
    const val ACCEPT = 1; const val REFUSE = 2; const val SAVED = 3
    const val JSON_LIMIT = 200_000
    const val IMAGE_LIMIT = 4 * 1024 * 1024
    /**
     * Worst case of JSON plus two full images: 200,000 + 2 × 4,194,304 = 8,588,608 bytes.
     */
    const val TOTAL_LIMIT = JSON_LIMIT + IMAGE_LIMIT * 2
    val SERVICE_UUID: UUID = UUID.fromString("51945564-58a5-42b7-b3dc-6f92828ae142")
    // Marker written before every header, followed by VERSION.
    private const val MAGIC = 0x45445643

    /**
     * equals and hashCode are overridden because data-class equality compares ByteArray by
     * reference; contentEquals compares the bytes.
     */
    data class Asset(val id: String, val size: Int, val hash: ByteArray) {
        override fun equals(other: Any?) = other is Asset && id == other.id &&
            size == other.size && hash.contentEquals(other.hash)
        override fun hashCode() = (id.hashCode() * 31 + size) * 31 + hash.contentHashCode()
    }

    data class Header(
        val transferId: String, val cardId: String, val name: String, val company: String,
        val jsonSize: Int, val jsonHash: ByteArray, val assets: List<Asset>
    ) {
        /**
         * Sums as Long so that adding the Int sizes cannot overflow.
         */
        val total: Long get() = jsonSize.toLong() + assets.sumOf { it.size.toLong() }
        override fun equals(other: Any?) = other is Header && transferId == other.transferId &&
            cardId == other.cardId && name == other.name && company == other.company &&
            jsonSize == other.jsonSize && jsonHash.contentEquals(other.jsonHash) && assets == other.assets
        override fun hashCode() = (((((transferId.hashCode() * 31 + cardId.hashCode()) * 31 + name.hashCode()) * 31 +
            company.hashCode()) * 31 + jsonSize) * 31 + jsonHash.contentHashCode()) * 31 + assets.hashCode()
    }

    /**
     * Holds the temp directory that readPayload created; closing it deletes the image files, so
     * the images map is only usable until close.
     */
    class Payload(val header: Header, val json: String, val images: Map<String, File>, private val directory: File) : Closeable {
        override fun close() = clean(directory)
    }

    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    /**
     * Streams the file in buffer-sized chunks instead of loading a whole image into memory.
     */
    fun hash(file: File): ByteArray = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        digest.digest()
    }

    /**
     * The round trip accepts only the canonical lowercase 36-character form, since UUID.fromString
     * also accepts variants such as uppercase; a parse exception yields false.
     */
    private fun validId(id: String) = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
    /**
     * Limits count UTF-16 chars; readHeader's byte caps of 400 and 480 are four times these limits
     * to allow for multibyte UTF-8.
     */
    private fun validText(text: String, max: Int) = text.length <= max && text.all { !it.isISOControl() }

    /**
     * Each failed rule throws IllegalArgumentException with its message.
     */
    fun validate(h: Header) {
        require(validId(h.transferId) && validId(h.cardId)) { "Identificador de transferência inválido." }
        require(h.name.isNotBlank() && validText(h.name, 100) && validText(h.company, 120)) { "Resumo inválido." }
        require(h.jsonSize in 1..JSON_LIMIT && h.jsonHash.size == 32) { "JSON excede o limite ou hash inválido." }
        require(h.assets.size <= 2 && h.assets.map { it.id }.distinct().size == h.assets.size) { "Manifesto inválido." }
        require(h.assets.all { validId(it.id) && it.size in 1..IMAGE_LIMIT && it.hash.size == 32 }) { "Imagem excede o limite ou manifesto inválido." }
        require(h.total <= TOTAL_LIMIT) { "Pacote excede o limite." }
    }

    private fun DataOutputStream.writeText(value: String) { val bytes = value.encodeToByteArray(); writeInt(bytes.size); write(bytes) }
    fun utf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
    private fun DataInputStream.readText(maxBytes: Int): String {
        // Rejects a negative or oversized length before the array is allocated, so a peer cannot
        // force a huge allocation.
        val size = readInt(); require(size in 0..maxBytes) { "Texto excede o limite." }
        val bytes = ByteArray(size); readFully(bytes); return utf8(bytes)
    }

    fun writeHeader(out: DataOutputStream, h: Header) {
        validate(h); out.writeInt(MAGIC); out.writeInt(VERSION)
        out.writeText(h.transferId); out.writeText(h.cardId); out.writeText(h.name); out.writeText(h.company)
        out.writeInt(h.jsonSize); out.write(h.jsonHash); out.writeInt(h.assets.size)
        h.assets.forEach { out.writeText(it.id); out.writeInt(it.size); out.write(it.hash) }; out.flush()
    }

    fun readHeader(input: DataInputStream): Header {
        require(input.readInt() == MAGIC && input.readInt() == VERSION) { "Serviço ou versão incompatível." }
        // 36 is the length of a canonical UUID string.
        val transfer = input.readText(36); val card = input.readText(36); val name = input.readText(400)
        val company = input.readText(480); val jsonSize = input.readInt(); val jsonHash = ByteArray(32).also(input::readFully)
        val count = input.readInt(); require(count in 0..2) { "Quantidade de imagens inválida." }
        // Arguments are evaluated left to right, matching the id, size, hash order that
        // writeHeader uses.
        val assets = List(count) { Asset(input.readText(36), input.readInt(), ByteArray(32).also(input::readFully)) }
        // Range and limit checks run only after parsing, so a header that parses but breaks a rule
        // still throws.
        return Header(transfer, card, name, company, jsonSize, jsonHash, assets).also(::validate)
    }

    fun control(out: DataOutputStream, value: Int, transferId: String) {
        require(value in ACCEPT..SAVED && validId(transferId)); out.writeInt(value); out.writeText(transferId); out.flush()
    }

    fun control(input: DataInputStream, transferId: String): Int {
        // Because of short-circuiting, the id is read only when the value is in range; a reply
        // carrying another transfer's id is rejected.
        val value = input.readInt(); require(value in ACCEPT..SAVED && input.readText(36) == transferId) { "Resposta de transferência inválida." }
        return value
    }

    private fun copy(
        input: InputStream,
        out: OutputStream,
        size: Int,
        expected: ByteArray,
        check: () -> Unit,
        progress: (Int) -> Unit
    ) {
        // Moves exactly size bytes and feeds each chunk into the digest as it is written.
        val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var remaining = size
        while (remaining > 0) {
            // check runs before and after every read and once at the end, so a caller that throws
            // from it stops the copy between chunks.
            check()
            // Capping the read at remaining keeps it from consuming bytes that belong to the next
            // section of the stream.
            val read = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (read < 0) throw EOFException("Transferência incompleta.")
            if (read == 0) continue
            check()
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
            remaining -= read
            progress(read)
        }
        check()
        // The hash is compared only after all bytes are written, so out already holds the data
        // when a mismatch throws.
        require(MessageDigest.isEqual(expected, digest.digest())) { "SHA-256 não confere." }
    }

    fun writePayload(
        out: OutputStream,
        h: Header,
        json: ByteArray,
        images: Map<String, File>,
        check: () -> Unit = {},
        progress: (Int) -> Unit = {}
    ) {
        validate(h)
        // Image keys must equal the asset ids exactly, so getValue below cannot miss.
        require(json.size == h.jsonSize && images.keys == h.assets.map { it.id }.toSet())
        copy(json.inputStream(), out, h.jsonSize, h.jsonHash, check, progress)
        // Images are sent in header order, which readPayload relies on when it reads them back.
        h.assets.forEach { asset -> images.getValue(asset.id).inputStream().use { copy(it, out, asset.size, asset.hash, check, progress) } }
        out.flush()
    }

    fun readPayload(
        input: InputStream,
        h: Header,
        parent: File,
        check: () -> Unit = {},
        progress: (Int) -> Unit = {}
    ): Payload {
        validate(h)
        val temp = Files.createTempDirectory(parent.toPath(), "bt-in-").toFile()
        try {
            val json = ByteArrayOutputStream(h.jsonSize)
            copy(input, json, h.jsonSize, h.jsonHash, check, progress)
            val images = h.assets.mapIndexed { index, asset ->
                asset.id to File(temp, "$index.image").also { file ->
                    FileOutputStream(file).use { out -> copy(input, out, asset.size, asset.hash, check, progress); out.fd.sync() }
                }
            }.toMap()
            return Payload(h, utf8(json.toByteArray()), images, temp)
        } catch (failure: Throwable) {
            clean(temp)
            throw failure
        }
    }

    fun clean(directory: File) {
        // Deletes only direct children, which is all readPayload creates; listFiles returns null
        // for a missing directory, so that step is skipped.
        directory.listFiles()?.forEach { it.delete() }
        directory.delete()
    }
}
