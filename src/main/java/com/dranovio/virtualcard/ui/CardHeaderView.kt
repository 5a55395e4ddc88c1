/*
 * Hosts a CardHeaderRenderer as a View and converts between pixels and the renderer's dp units.
 * onMeasure builds or reuses the renderer for the current width, and onDraw scales the canvas by
 * density before drawing with it.
 */
package com.dranovio.virtualcard.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.domain.CardColors
import com.dranovio.virtualcard.domain.DigitalCard
import kotlin.math.ceil

class CardHeaderView(context: Context, private val card: DigitalCard, images: ImageStore) : View(context) {
    private val logo = images.load(card.logoId)
    private val photo = images.load(card.photoId)
    private var renderer: CardHeaderRenderer? = null
    private var lastFontScale = 0f
    /**
     * Changing the colour only repaints, since the layout does not depend on it.
     */
    var primary = CardColors.rgb(card.primaryColor)
        set(value) { field = value; invalidate() }

    @get:JvmName("getForegroundColor")
    val foreground: Int
        get() = CardColors.textOn(primary)

    init {
        contentDescription = listOf(card.name, card.profession, card.company)
            .filter { it.isNotBlank() }.joinToString(", ")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val density = resources.displayMetrics.density
        // Width in dp, e.g. 1080 px at density 2.75 gives about 392.7; the measured height is the
        // renderer height scaled back to pixels and rounded up.
        ensureLayout(width / density)
        val height = renderer!!.height
        setMeasuredDimension(width, ceil(height * density).toInt())
    }

    private fun ensureLayout(width: Float) {
        val fontScale = resources.configuration.fontScale
        // Rebuilds only when the width or the system font scale changed; on the first call
        // renderer is null, so the comparison is true.
        if (renderer?.width != width || lastFontScale != fontScale) {
            renderer = CardHeaderRenderer(card, logo, photo, width, fontScale)
            lastFontScale = fontScale
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        val density = resources.displayMetrics.density
        canvas.scale(density, density)
        renderer?.draw(canvas, primary)
        canvas.restore()
    }
}
