package com.dranovio.virtualcard.platform

/** Retângulo de um link numa página PDF e o URI de destino. */
internal data class PdfLink(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val uri: String,
)
