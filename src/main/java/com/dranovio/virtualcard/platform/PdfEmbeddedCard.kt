/*
 * Locates and extracts the card package that LinkedPdfWriter embeds in a PDF, without a general
 * PDF parser. read parses the /EDVisitCard trailer entry from the file's last 4,096 bytes and
 * rebuilds, at the recorded offset, the exact object header the writer produces. It accepts the
 * package only if the surrounding bytes, the SHA-256 digest and the xref position all match.
 */
package com.dranovio.virtualcard.platform

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

internal object PdfEmbeddedCard {
    const val NAME = "ed-visit-card.edvc"
    const val PACKAGE_LIMIT = 8_592_704
    const val PDF_LIMIT = 33_554_432L

    fun digest(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Lowercase, two digits per byte: byte -1 becomes "ff" and 10 becomes "0a", the form the
     * trailer pattern requires.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { byte -> (byte.toInt() and 0xFF).toString(16).padStart(2, '0') }

    fun read(file: File): ByteArray? = RandomAccessFile(file, "r").use { pdf ->
        require(pdf.length() in 8..PDF_LIMIT) { "PDF deve ter até 32 MB." }
        // The package metadata lives in the trailer near the end of the file.
        val tailLength = minOf(4_096L, pdf.length()).toInt()
        pdf.seek(pdf.length() - tailLength)
        val tail = ByteArray(tailLength)
        pdf.readFully(tail)
        // ISO-8859-1 maps each byte to one character. With no trailer keyword in the tail the text
        // is empty, and the file counts as having no package.
        val tailText = String(tail, Charsets.ISO_8859_1).substringAfterLast("trailer", "")
        if (!tailText.contains("/EDVisitCard")) return null

        // The pattern expects the writer's exact spacing, so an entry that is present but does not
        // match, including a leftover -1 offset, is an error rather than null.
        val metadata = Regex(
            "/EDVisitCard << /Version (\\d+) /Object (\\d+) /Offset (\\d+) " +
                "/Length (\\d+) /SHA256 <([a-f0-9]{64})> >>"
        ).find(tailText) ?: error("Metadados ED Visit Card inválidos.")

        require(metadata.groupValues[1] == "1") { "Versão de pacote PDF não suportada." }
        val objectNumber = metadata.groupValues[2].toIntOrNull() ?: error("Objeto inválido.")
        val dataOffset = metadata.groupValues[3].toLongOrNull() ?: error("Posição inválida.")
        val packageLength = metadata.groupValues[4].toIntOrNull() ?: error("Tamanho inválido.")
        val xrefMatch = Regex("startxref\\s+(\\d+)\\s+%%EOF\\s*$")
            .find(tailText) ?: error("PDF incompleto.")
        val xrefOffset = xrefMatch.groupValues[1].toLongOrNull() ?: error("Índice inválido.")

        // Objects 1 and 2 are always the catalog and page tree, so the package object number must
        // be higher.
        require(packageLength in 1..PACKAGE_LIMIT && objectNumber > 2 &&
            dataOffset >= 16 && xrefOffset > dataOffset && xrefOffset < pdf.length()) {
            "Limites do pacote PDF inválidos."
        }

        val header = ("$objectNumber 0 obj\n<< /Type /EmbeddedFile /Subtype " +
            "/application#2Fx-ed-visit-card /Length $packageLength >>\nstream\n")
            .toByteArray(Charsets.US_ASCII)
        val dataEnd = dataOffset + header.size + packageLength
        // The closing text is 18 bytes, and the stream plus its closing must end at or before the
        // xref table.
        require(dataEnd + "\nendstream\nendobj\n".length <= xrefOffset) {
            "Pacote ultrapassa os limites do PDF."
        }

        pdf.seek(dataOffset)
        val actualHeader = ByteArray(header.size)
        pdf.readFully(actualHeader)
        require(actualHeader.contentEquals(header)) { "Anexo ED Visit Card inválido." }
        val bytes = ByteArray(packageLength)
        pdf.readFully(bytes)
        val suffix = ByteArray("\nendstream\nendobj\n".length)
        pdf.readFully(suffix)
        require(String(suffix, Charsets.US_ASCII) == "\nendstream\nendobj\n") {
            "Anexo PDF truncado."
        }
        require(digest(bytes) == metadata.groupValues[5]) { "Integridade do pacote PDF inválida." }
        pdf.seek(xrefOffset)
        require(pdf.readLine() == "xref") { "Índice PDF inválido." }
        bytes
    }
}
