/*
 * Crop shapes, each with a display label and a width-to-height ratio.
 */
package com.dranovio.virtualcard.domain

enum class ImageShape(val label: String, val aspect: Double) {
    SQUARE("Quadrado", 1.0), CIRCLE("Circular", 1.0), RECTANGLE("Retangular", 1.6), HEXAGON("Hexagonal", 1.154700538)
}
