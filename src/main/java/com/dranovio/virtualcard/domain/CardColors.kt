/*
 * Converts #RRGGBB strings to opaque ARGB ints and back, converts ARGB to and from HSL, and
 * measures contrast. rgb accepts only what DigitalCard.validColor accepts, and hex drops the alpha
 * byte. luminance feeds contrast, which textOn uses to pick black or white text.
 */
package com.dranovio.virtualcard.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object CardColors {
    const val WHITE: Int = 0xFFFFFFFF.toInt()
    const val BLACK: Int = 0xFF000000.toInt()
    const val DEFAULT = "#185C9E"

    data class Swatch(val name: String, val hex: String)
    val palette = listOf(
        Swatch("Azul ED", "#185C9E"), Swatch("Azul", "#1D4ED8"), Swatch("Ciano", "#0E7490"),
        Swatch("Verde", "#047857"), Swatch("Lima", "#65A30D"), Swatch("Amarelo", "#FACC15"),
        Swatch("Laranja", "#EA580C"), Swatch("Vermelho", "#DC2626"), Swatch("Rosa", "#DB2777"),
        Swatch("Roxo", "#7C3AED"), Swatch("Grafite", "#15243A"), Swatch("Branco", "#FFFFFF"),
    )

    /**
     * Prefixes an FF alpha and parses as Long because 0xFFRRGGBB overflows Int; toInt then keeps
     * the bits, e.g. #185C9E gives 0xFF185C9E. Invalid input throws IllegalArgumentException.
     */
    fun rgb(hex: String): Int {
        require(DigitalCard.validColor(hex)) { "Use #RRGGBB, com seis dígitos hexadecimais." }
        return ("FF" + hex.substring(1)).toLong(16).toInt()
    }
    fun hex(color: Int): String = "#%06X".format(Locale.ROOT, color and 0x00FFFFFF)
    /**
     * WCAG relative luminance: each sRGB channel is linearized, then weighted, giving 0.0 for
     * black and 1.0 for white.
     */
    fun luminance(color: Int): Double {
        fun channel(shift: Int): Double {
            val v = (color shr shift and 0xff) / 255.0
            return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }
    /**
     * The ratio runs from 1 to 21 and is the same in either argument order; black against white
     * gives (1+0.05)/(0+0.05) = 21.
     */
    fun contrast(first: Int, second: Int): Double {
        val a = luminance(first); val b = luminance(second)
        return (max(a, b) + 0.05) / (min(a, b) + 0.05)
    }
    /**
     * Ties go to black.
     */
    fun textOn(background: Int): Int = if (contrast(BLACK, background) >= contrast(WHITE, background)) BLACK else WHITE

    data class Hsl(val hue: Double, val saturation: Double, val lightness: Double)
    fun hsl(color: Int): Hsl {
        val r = (color shr 16 and 0xff) / 255.0; val g = (color shr 8 and 0xff) / 255.0; val b = (color and 0xff) / 255.0
        val high = max(r, max(g, b)); val low = min(r, min(g, b)); val chroma = high - low
        val lightness = (high + low) / 2.0
        /**
         * Grays have no hue, so hue and saturation are reported as 0.
         */
        if (chroma == 0.0) return Hsl(0.0, 0.0, lightness)
        val hue = when (high) {
            r -> ((g - b) / chroma) % 6
            g -> (b - r) / chroma + 2
            else -> (r - g) / chroma + 4
        } * 60
        /**
         * Kotlin % keeps the sign, so a negative hue from the red branch is shifted into 0..360
         * here.
         */
        return Hsl((hue + 360) % 360, chroma / (1 - abs(2 * lightness - 1)), lightness)
    }
    fun fromHsl(hue: Double, saturation: Double, lightness: Double): Int {
        require(hue.isFinite() && saturation.isFinite() && lightness.isFinite())
        require(saturation in 0.0..1.0 && lightness in 0.0..1.0)
        // Wraps any finite hue into 0..360, e.g. -30 becomes 330.
        val normalizedHue = ((hue % 360) + 360) % 360
        val chroma = (1 - abs(2 * lightness - 1)) * saturation
        val secondary = chroma * (1 - abs((normalizedHue / 60) % 2 - 1))
        val match = lightness - chroma / 2.0
        val channels = when {
            normalizedHue < 60 -> doubleArrayOf(chroma, secondary, 0.0)
            normalizedHue < 120 -> doubleArrayOf(secondary, chroma, 0.0)
            normalizedHue < 180 -> doubleArrayOf(0.0, chroma, secondary)
            normalizedHue < 240 -> doubleArrayOf(0.0, secondary, chroma)
            normalizedHue < 300 -> doubleArrayOf(secondary, 0.0, chroma)
            else -> doubleArrayOf(chroma, 0.0, secondary)
        }.map { ((it + match) * 255).roundToInt().coerceIn(0, 255) }
        return ((0xFF shl 24) or (channels[0] shl 16) or (channels[1] shl 8) or channels[2])
    }
}
