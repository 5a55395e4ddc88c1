/*
 * Lays out and paints a card header in density-independent units. The init block computes every
 * position once: an optional centered logo, then an optional photo at the left with name,
 * profession and company wrapped beside it, and the total height. draw only paints these stored
 * rects and StaticLayouts, so a new fill colour needs no new layout.
 */
package com.dranovio.virtualcard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dranovio.virtualcard.domain.CardColors
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.ImageGeometry
import kotlin.math.max

class CardHeaderRenderer(
    private val card: DigitalCard,
    private val logo: Bitmap?,
    private val photo: Bitmap?,
    val width: Float,
    fontScale: Float = 1f
) {
    val height: Float
    val logoRect: RectF?
    val photoRect: RectF?

    private val texts = mutableListOf<TextBlock>()
    private val background = Paint()
    private val logoPainter = FramedImage.Painter()
    private val photoPainter = FramedImage.Painter()

    init {
        val pad = 16f
        val logoBox = (width - 2 * pad).coerceAtLeast(1f)
        var y = pad
        logoRect = logo?.let {
            val (lw, lh) = ImageGeometry.size(card.logoFrame.shape, true)
            // Scales down only, never up: a logo wider than logoBox shrinks to fit it, and a
            // narrower one keeps its natural size.
            val scale = minOf(1f, logoBox / lw)
            val w = lw * scale
            val h = lh * scale
            RectF(((width - w) / 2), y, ((width + w) / 2), y + h).also { y += h + pad }
        }
        // The photo width is capped at 28% of the padded width, e.g. width 360 gives logoBox 328
        // and a cap of about 91.8.
        val photoSize = logoBox * 0.28f
        photoRect = photo?.let {
            val (pw, ph) = ImageGeometry.size(card.photoFrame.shape, false)
            val scale = minOf(1f, photoSize / pw)
            RectF(pad, y, pad + pw * scale, y + ph * scale)
        }
        // Top of the text column, below the logo if there is one
        val textTop = y
        // With a photo, text starts 12 to its right, e.g. photo right 107.8 gives x 119.8; without
        // one it starts at pad.
        val textX = (photoRect?.right ?: 0f) + if (photoRect != null) 12f else pad
        y = addBlock(pad, textX, y, fontScale, card.name, 22f, true)
        y = addBlock(pad, textX, y, fontScale, card.profession, 15f, false)
        y = addBlock(pad, textX, y, fontScale, card.company, 15f, false)
        // y minus the trailing 4-unit gap is the bottom of the last text block, and the photo
        // bottom wins if taller; with neither photo nor text the height is textTop plus pad.
        height = maxOf(y - 4, photoRect?.bottom ?: textTop) + pad
    }

    private fun addBlock(pad: Float, x: Float, y: Float, scale: Float, text: String, size: Float, bold: Boolean): Float {
        if (text.isBlank()) return y
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * scale
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // Wraps to the space between x and the right pad, at least 1 wide; with x 119.8 and width
        // 360 that is 224.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, (width - pad - x).toInt()))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        texts += TextBlock(layout, x, y)
        return y + layout.height + 4
    }

    fun draw(canvas: Canvas, primary: Int = CardColors.rgb(card.primaryColor)) {
        background.color = primary
        canvas.drawRect(0f, 0f, width, height, background)
        // logo!! cannot fail here, because logoRect is non-null only when logo was.
        logoRect?.let { logoPainter.draw(canvas, logo!!, it, card.logoFrame) }
        photoRect?.let { photoPainter.draw(canvas, photo!!, it, card.photoFrame) }
        texts.forEach { block ->
            block.layout.paint.color = CardColors.textOn(primary)
            canvas.save()
            canvas.translate(block.x, block.y)
            block.layout.draw(canvas)
            canvas.restore()
        }
    }

    private data class TextBlock(val layout: StaticLayout, val x: Float, val y: Float)
}
