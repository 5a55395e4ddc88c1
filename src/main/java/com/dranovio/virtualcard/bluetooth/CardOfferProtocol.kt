/*
 * Runs a small request and response exchange for offering a card through a Bluetooth service. A
 * client writes a PROBE or FETCH request, and the server reads it and answers through serve. serve
 * writes a status code and the header, then either stops or streams the payload. A FETCH carries a
 * 32-byte fingerprint of the header the client expects, and a mismatch ends the exchange with
 * CHANGED before any payload is sent. The receiving side calls acknowledge to send SAVED, and
 * serve waits for that code before returning DELIVERED.
 */
package com.dranovio.virtualcard.bluetooth

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object CardOfferProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("91bdb3aa-a748-4c8b-a6cc-d649191c36fb")
    /**
     * PROBE and FETCH are request operations sent from client to server.
     */
    const val PROBE = 1
    const val FETCH = 2
    /**
     * READY, CHANGED and BUSY are response codes; response() accepts exactly the range 1..3, so
     * these must stay contiguous.
     */
    const val READY = 1
    const val CHANGED = 2
    const val BUSY = 3
    private const val MAGIC = 0x4544564F // EDVO
    const val VERSION = 1

    data class Content(val header: CardProtocol.Header, val json: ByteArray, val images: Map<String, File>)
    data class Request(val operation: Int, val expected: ByteArray? = null)
    enum class Outcome { INSPECTED, DELIVERED, DECLINED, CHANGED }

    // Hash of the header with the transfer id zeroed, so it stays stable across transfers.
    fun fingerprint(header: CardProtocol.Header): ByteArray =
        ByteArrayOutputStream().use { value ->
            CardProtocol.writeHeader(DataOutputStream(value), header.copy("00000000-0000-0000-0000-000000000000"))
            CardProtocol.hash(value.toByteArray())
        }

    fun request(out: DataOutputStream, request: Request) {
        require(request.operation == PROBE || request.operation == FETCH)
        // The 32 bytes match the fixed-size read in request(input), so both sides stay aligned on
        // the stream; a wrong size throws before anything is written.
        if (request.operation == FETCH) require(request.expected?.size == 32)
        out.writeInt(MAGIC); out.writeInt(VERSION); out.writeInt(request.operation)
        if (request.operation == FETCH) out.write(request.expected!!)
        out.flush()
    }

    fun request(input: DataInputStream): Request {
        // Because of the short-circuit, a wrong magic value throws before the version int is read.
        require(input.readInt() == MAGIC && input.readInt() == VERSION) { "Serviço de disponibilização incompatível." }
        val operation = input.readInt()
        require(operation == PROBE || operation == FETCH) { "Operação Bluetooth inválida." }
        val expected = if (operation == FETCH) ByteArray(32).also(input::readFully) else null
        return Request(operation, expected)
    }

    fun response(input: DataInputStream): Int =
        input.readInt().also { require(it in READY..BUSY) { "Resposta de disponibilização inválida." } }

    fun serve(
        request: Request,
        content: Content,
        input: DataInputStream,
        out: DataOutputStream,
        check: () -> Unit = {},
        progress: (Int) -> Unit = {},
        waitingReceipt: () -> Unit = {},
    ): Outcome {
        check()
        CardProtocol.validate(content.header)
        // A PROBE short-circuits here, so its null expected is never compared. For a FETCH, the
        // fingerprint zeroes the transfer id, so a header that differs only in transfer id still
        // matches.
        val changed = request.operation == FETCH && !MessageDigest.isEqual(request.expected, fingerprint(content.header))
        out.writeInt(if (changed) CHANGED else READY)
        // The header is written for both READY and CHANGED, so a CHANGED reply still carries the
        // current header.
        CardProtocol.writeHeader(out, content.header)
        if (changed) return Outcome.CHANGED
        if (request.operation == PROBE) {
            // A PROBE ends once the client confirms reading the header; any other code throws
            // instead of returning an outcome.
            require(CardProtocol.control(input, content.header.transferId) == CardProtocol.ACCEPT) { "Consulta sem confirmação de leitura." }
            return Outcome.INSPECTED
        }
        // Any code other than ACCEPT or REFUSE aborts.
        when (CardProtocol.control(input, content.header.transferId)) {
            CardProtocol.REFUSE -> return Outcome.DECLINED
            CardProtocol.ACCEPT -> Unit
            else -> throw IllegalArgumentException("Aceite de download inválido.")
        }
        CardProtocol.writePayload(out, content.header, content.json, content.images, check, progress)
        // This runs after the whole payload has been written and before blocking on the SAVED
        // receipt.
        waitingReceipt()
        require(CardProtocol.control(input, content.header.transferId) == CardProtocol.SAVED) { "Download sem confirmação de gravação." }
        return Outcome.DELIVERED
    }

    fun acknowledge(
        out: DataOutputStream,
        id: String,
        check: () -> Unit = {},
        commit: () -> Unit,
    ) {
        // The receipt code SAVED goes out only after commit and check return. If either throws, serve
        // fails its final require instead of reporting DELIVERED.
        commit(); check(); CardProtocol.control(out, CardProtocol.SAVED, id)
    }
}
