/*
 * Holds how an image is cropped into a shape: zoom must stay within 1 to 8, and the center is a
 * fraction of the scaled image, defaulting to 0.5.
 */
package com.dranovio.virtualcard.domain

data class ImageFrame(val shape: ImageShape, val zoom: Double = 1.0,
    val centerX: Double = .5, val centerY: Double = .5) {
    fun validate() {
        require(zoom.isFinite() && zoom in 1.0..8.0 &&
            centerX.isFinite() && centerX in 0.0..1.0 &&
            centerY.isFinite() && centerY in 0.0..1.0) { "Enquadramento de imagem inválido." }
    }
    /**
     * Keeps the shape but restores the default zoom and center.
     */
    fun reset() = ImageFrame(shape)
    companion object {
        fun logo() = ImageFrame(ImageShape.RECTANGLE)
        fun photo() = ImageFrame(ImageShape.CIRCLE)
    }
}
