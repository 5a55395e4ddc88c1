/*
 * Packs a card and whichever of its logo and photo can be shared into the byte package embedded in
 * exported PDFs, and unpacks and cross-checks such a package on import. encode writes a
 * CardProtocol header and payload into memory. decode reads them back into a staging directory and
 * then confirms that the JSON agrees with the header.
 */
package com.dranovio.virtualcard.platform

import com.dranovio.virtualcard.bluetooth.CardProtocol
import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.domain.DigitalCard
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.UUID

internal object PdfCardPayload {
    fun encode(card: DigitalCard, images: ImageStore): ByteArray {
        card.validate()
        // Images that cannot be shared are dropped instead of failing the export, and a logo and
        // photo with the same id are packed once.
        val imageFiles = listOfNotNull(card.logoId, card.photoId)
            .distinct()
            .mapNotNull { id ->
                runCatching { images.shareFile(id) }.getOrNull()?.let { id to it }
            }
            .toMap()
        // References to dropped images are cleared, so the packed JSON never names an asset that
        // is missing from the package.
        val portableCard = card.copy(
            logoId = card.logoId?.takeIf(imageFiles::containsKey),
            photoId = card.photoId?.takeIf(imageFiles::containsKey)
        )
        val json = CardJson.encode(portableCard).toByteArray()
        val header = CardProtocol.Header(
            transferId = UUID.randomUUID().toString(),
            cardId = card.id,
            name = card.name,
            company = card.company,
            jsonSize = json.size,
            jsonHash = CardProtocol.hash(json),
            assets = imageFiles.map { (id, file) ->
                require(file.length() in 1L..CardProtocol.IMAGE_LIMIT) {
                    "Imagem excede o limite de 4 MB para reimportação."
                }
                CardProtocol.Asset(id, file.length().toInt(), CardProtocol.hash(file))
            }
        )
        CardProtocol.validate(header)
        // Header first, then payload, the order decode reads them in; the result must fit the
        // package size the PDF writer and reader accept.
        return ByteArrayOutputStream().use { output ->
            DataOutputStream(output).also { stream ->
                CardProtocol.writeHeader(stream, header)
                CardProtocol.writePayload(stream, header, json, imageFiles)
            }
            output.toByteArray()
        }.also {
            require(it.size <= PdfEmbeddedCard.PACKAGE_LIMIT)
        }
    }

    fun decode(bytes: ByteArray, staging: File): CardProtocol.Payload {
        require(bytes.size <= PdfEmbeddedCard.PACKAGE_LIMIT)
        val input = DataInputStream(bytes.inputStream())
        val header = CardProtocol.readHeader(input)
        // Any failed check closes the staged payload before rethrowing, so the caller only gets a
        // payload that passed every check. Failures inside readHeader or readPayload propagate
        // without this step.
        return CardProtocol.readPayload(input, header, staging).also { payload ->
            runCatching {
                require(input.read() == -1) { "Dados extras no pacote PDF." }
                val card = CardJson.decode(payload.json)
                require(
                    card.id == header.cardId &&
                        card.name == header.name &&
                        card.company == header.company &&
                        listOfNotNull(card.logoId, card.photoId).toSet() == payload.images.keys
                ) { "Manifesto PDF não corresponde ao cartão." }
            }.getOrElse { error ->
                payload.close()
                throw error
            }
        }
    }
}
