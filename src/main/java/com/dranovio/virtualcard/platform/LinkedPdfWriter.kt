/*
 * Serializes one or more JPEG page images into a PDF 1.4 file with clickable URI link areas and,
 * optionally, an embedded card package. write stores every object as a byte array whose 1-based
 * list position is its object number. It fills the catalog and page tree last, then streams the
 * header, objects, cross-reference table and trailer while counting bytes. When a package is
 * given, its object offset and SHA-256 digest go into a custom /EDVisitCard trailer entry, and
 * PdfEmbeddedCard.read rebuilds this exact byte layout to find it.
 */
package com.dranovio.virtualcard.platform

import com.dranovio.virtualcard.domain.LinkRules
import java.io.OutputStream
import java.util.Locale

internal object LinkedPdfWriter {
    /**
     * Page size in PDF points; link rectangles are checked against these bounds, and each image is
     * scaled to fill them.
     */
    const val WIDTH = 595
    const val HEIGHT = 842

    fun write(pages: List<PdfPage>, output: OutputStream, cardPackage: ByteArray? = null) {
        require(pages.isNotEmpty())
        val objects = mutableListOf<ByteArray>()
        fun ascii(value: String) = value.toByteArray(Charsets.US_ASCII)
        // Returns the new object's number, its 1-based index, so objects[n - 1] holds object n.
        fun add(bytes: ByteArray): Int {
            objects += bytes
            return objects.size
        }
        fun number(value: Float) = "%.2f".format(Locale.ROOT, value)
        fun stream(meta: String, data: ByteArray) =
            ascii("<< $meta /Length ${data.size} >>\nstream\n") + data + ascii("\nendstream")
        // Empty placeholders keep the catalog and page tree at objects 1 and 2, because their
        // content needs references that only exist after the page loop.
        val catalog = add(byteArrayOf())
        val pageRoot = add(byteArrayOf())
        val pageRefs = pages.map { page ->
            require(page.pixelWidth > 0 && page.pixelHeight > 0)
            val image = add(
                stream(
                    "/Type /XObject /Subtype /Image /Width ${page.pixelWidth} " +
                        "/Height ${page.pixelHeight} /ColorSpace /DeviceRGB " +
                        "/BitsPerComponent 8 /Filter /DCTDecode",
                    page.jpeg
                )
            )
            // Stretches the image's unit square to the full page.
            val draw = add(stream("", ascii("q $WIDTH 0 0 $HEIGHT 0 0 cm /Im0 Do Q")))
            val annotations = page.links.map { link ->
                require(LinkRules.safeExternal(link.uri)) { "Link inseguro no PDF." }
                // Link coordinates use a top-left origin; the rectangle must lie inside the page
                // and have positive width and height.
                require(
                    link.left >= 0 && link.top >= 0 && link.right <= WIDTH &&
                        link.bottom <= HEIGHT && link.right > link.left && link.bottom > link.top
                ) { "Área de link inválida." }
                // The y axis is flipped for PDF's bottom-left origin, so top 100 and bottom 150
                // become y 692 to 742. The URI is written as a hex string of its UTF-8 bytes, so
                // no character needs escaping.
                add(
                    ascii(
                        "<< /Type /Annot /Subtype /Link /Rect [${number(link.left)} " +
                            "${number(HEIGHT - link.bottom)} ${number(link.right)} " +
                            "${number(HEIGHT - link.top)}] /Border [0 0 0] " +
                            "/A << /S /URI /URI <${link.uri.toByteArray(Charsets.UTF_8).joinToString("") {
                                "%02x".format(it.toInt() and 0xFF)
                            }}> >> >>"
                    )
                )
            }
            add(
                ascii(
                    "<< /Type /Page /Parent $pageRoot 0 R /MediaBox [0 0 $WIDTH $HEIGHT] " +
                        "/Resources << /XObject << /Im0 $image 0 R >> >> " +
                        "/Contents $draw 0 R /Annots [${annotations.joinToString(" ") { "$it 0 R" }}] >>"
                )
            )
        }
        var names = ""
        var extension = ""
        if (cardPackage != null) {
            require(cardPackage.size in 1..PdfEmbeddedCard.PACKAGE_LIMIT)
            val file = add(
                stream(
                    "/Type /EmbeddedFile /Subtype /application#2Fx-ed-visit-card",
                    cardPackage
                )
            )
            val spec = add(
                ascii(
                    "<< /Type /Filespec /F (${PdfEmbeddedCard.NAME}) " +
                        "/EF << /F $file 0 R >> >>"
                )
            )
            names = " /Names << /EmbeddedFiles << /Names [(${PdfEmbeddedCard.NAME}) $spec 0 R] >> >>"
            // The offset placeholder is replaced once the object offsets are known.
            extension =
                " /EDVisitCard << /Version 1 /Object $file /Offset -1 /Length ${cardPackage.size} " +
                    "/SHA256 <${PdfEmbeddedCard.digest(cardPackage)}> >>"
        }
        // The name tree is included only when a package was added.
        objects[catalog - 1] = ascii("<< /Type /Catalog /Pages $pageRoot 0 R$names >>")
        objects[pageRoot - 1] = ascii(
            "<< /Type /Pages /Count ${pageRefs.size} /Kids [" +
                pageRefs.joinToString(" ") { "$it 0 R" } + "] >>"
        )
        // Running byte count of everything written, which supplies each object's offset and the
        // startxref value.
        var position = 0L
        fun emit(bytes: ByteArray) {
            output.write(bytes)
            position += bytes.size
        }
        fun emitText(value: String) = emit(ascii(value))
        emitText("%PDF-1.4\n")
        emit(byteArrayOf(0x25, 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 0x0A))
        val offsets = objects.mapIndexed { index, data ->
            val offset = position
            emitText("${index + 1} 0 obj\n")
            emit(data)
            emitText("\nendobj\n")
            offset
        }
        val xref = position
        // Entry 0 is the required free entry; it and each entry below are exactly 20 bytes.
        emitText("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { emitText("%010d 00000 n \n".format(Locale.ROOT, it)) }
        val packageMetadata = if (cardPackage == null) {
            ""
        } else {
            // The embedded file stream is the second-to-last object, since its filespec is added
            // right after it, so its offset replaces the placeholder.
            extension.replace("/Offset -1", "/Offset ${offsets[offsets.size - 2]}")
        }
        // The package metadata sits only in the trailer, which is why the reader searches the
        // file's tail.
        emitText(
            "trailer\n<< /Size ${objects.size + 1} /Root $catalog 0 R$packageMetadata >>\n" +
                "startxref\n$xref\n%%EOF\n"
        )
        output.flush()
    }
}
