/*
 * Holds one rendered page as JPEG bytes with its pixel size and links.
 */
package com.dranovio.virtualcard.platform

internal data class PdfPage(
    val jpeg: ByteArray,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val links: List<PdfLink>,
)
