/*
 * Places a scaled image so it fully covers a mask, and gives each shape a display size. place
 * validates the frame, scales the image to cover the mask, clamps the center, and returns the
 * offsets with the clamped frame.
 */
package com.dranovio.virtualcard.domain

object ImageGeometry {
    data class Placement(val left: Double, val top: Double, val width: Double, val height: Double, val frame: ImageFrame)
    fun place(iw: Int, ih: Int, mw: Double, mh: Double, frame: ImageFrame): Placement {
        frame.validate()
        require(iw > 0 && ih > 0 && mw > 0 && mh > 0 && mw.isFinite() && mh.isFinite())
        /**
         * For example, a 200x100 image in a 100x100 mask gets scale 1 and width 200. The center is
         * then clamped to 0.25..0.75, so a center of 0.5 gives left 50-100 = -50.
         */
        val scale = maxOf(mw / iw, mh / ih) * frame.zoom
        val width = iw * scale; val height = ih * scale
        // Keep the center far enough from the edges that the scaled image still covers the mask
        val cx = frame.centerX.coerceIn((mw / (2 * width)).coerceAtMost(.5), (1 - mw / (2 * width)).coerceAtLeast(.5))
        val cy = frame.centerY.coerceIn((mh / (2 * height)).coerceAtMost(.5), (1 - mh / (2 * height)).coerceAtLeast(.5))
        return Placement(mw / 2 - cx * width, mh / 2 - cy * height, width, height, frame.copy(centerX = cx, centerY = cy))
    }
    fun size(shape: ImageShape, logo: Boolean): Pair<Float, Float> {
        // Logos are 128 high and others 56; the width follows the shape's aspect.
        val h = if (logo) 128f else 56f; return (h * shape.aspect).toFloat() to h
    }
}
