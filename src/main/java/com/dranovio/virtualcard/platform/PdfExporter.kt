/*
 * Renders a DigitalCard into a multi-page PDF in the app cache and returns the file. export draws
 * each page onto a bitmap canvas: the first page opens with the card header, and later pages open
 * with the card name. One shaded block per link follows, and each block's area is recorded as a
 * clickable link. The local functions share pageBitmap, canvas, pageLinks and y, so each
 * finishPage, which adds the footer, compresses the page to JPEG and stores it, must be followed
 * by newPage before drawing resumes. At the end a file name is reserved and LinkedPdfWriter writes
 * the pages and encoded payload.
 */
package com.dranovio.virtualcard.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dranovio.virtualcard.AppIdentity
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.LinkRules
import com.dranovio.virtualcard.ui.CardHeaderRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfExporter(
    private val context: Context,
    private val images: ImageStore,
) {
    fun export(card: DigitalCard, promotion: String = ""): File {
        card.validate()
        val payload = PdfCardPayload.encode(card, images)
        // A blank promotion leaves promotionUrl empty, so finishPage draws no promotion line.
        val promotionUrl = promotion.takeIf(String::isNotBlank)?.let {
            AppIdentity.promotionalUrl(LinkRules.web(it))
        }.orEmpty()
        val resources = context.resources
        val logoOptions = BitmapFactory.Options().apply {
            inScaled = false
            // inScaled false skips density scaling and inSampleSize 4 decodes the logo at a
            // quarter of its width and height; a null result is tolerated by the logo?.let calls
            // below.
            inSampleSize = 4
        }
        val logo = BitmapFactory.decodeResource(
            resources,
            R.drawable.logo_ed_visit_card,
            logoOptions,
        )
        val accent = Color.parseColor(card.accentColor)
        val pages = mutableListOf<PdfPage>()
        var pageBitmap: Bitmap? = null
        lateinit var canvas: Canvas
        var pageLinks = mutableListOf<PdfLink>()
        var y = 0f

        // Draws wrapped text at the current y and moves y down by the layout height plus 8; blank
        // text draws nothing and leaves y unchanged.
        fun text(
            value: String,
            size: Float,
            color: Int,
            width: Int = 499,
            x: Float = 48f,
            bold: Boolean = false,
        ) {
            if (value.isBlank()) return
            val layout = makeLayout(value, size, width, color, bold)
            canvas.save()
            canvas.translate(x, y)
            layout.draw(canvas)
            canvas.restore()
            y += layout.height + 8
        }

        // Draws a layout at a fixed position without moving the current line.
        fun draw(layout: StaticLayout, x: Float, top: Float) {
            canvas.save()
            canvas.translate(x, top)
            layout.draw(canvas)
            canvas.restore()
        }

        // Returns at once when no page is open, so a second call cannot store the same page twice.
        fun finishPage() {
            pageBitmap ?: return
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(225, 231, 239)
            }
            canvas.drawRect(40f, 775f, 555f, 776f, line)
            logo?.let {
                // Scales the logo to 84 points wide, keeping its aspect ratio: a 336×168 bitmap
                // gets a height of 42.
                val height = it.height * 84f / it.width
                canvas.drawBitmap(it, null, RectF(48f, 787f, 132f, height + 787f), Paint(Paint.FILTER_BITMAP_FLAG))
            }
            draw(makeLayout(AppIdentity.PDF_FOOTER, 11f, 380, Color.DKGRAY, true), 144f, 783f)
            draw(makeLayout(AppIdentity.WEBSITE, 10f, 380, Color.DKGRAY), 144f, 799f)
            pageLinks += PdfLink(
                40f,
                780f,
                555f,
                816f,
                AppIdentity.WEBSITE,
            )
            if (promotionUrl.isNotBlank() && promotionUrl != AppIdentity.WEBSITE) {
                // Longer URLs are cut to 67 characters plus an ellipsis, 68 in all, to fit the
                // 370-point line.
                val displayed = if (promotionUrl.length > 70) promotionUrl.take(67) + "…" else promotionUrl
                draw(makeLayout(displayed, 8f, 370, Color.DKGRAY), 144f, 817f)
                pageLinks += PdfLink(140f, 816f, 525f, 833f, promotionUrl)
            }
            // The current page is not yet in pages, so size plus one is its 1-based number.
            draw(makeLayout((pages.size + 1).toString(), 9f, 24, Color.DKGRAY), 535f, 817f)
            val bytes = ByteArrayOutputStream().use { output ->
                if (!pageBitmap!!.compress(Bitmap.CompressFormat.JPEG, 94, output)) {
                    throw IOException("Falha na geração do PDF.")
                }
                output.toByteArray()
            }
            pages += PdfPage(
                bytes,
                pageBitmap!!.width,
                pageBitmap!!.height,
                pageLinks.toList(),
            )
            pageBitmap!!.recycle()
            // Clearing the reference stops the outer finally from recycling this bitmap again.
            pageBitmap = null
        }

        fun newPage(first: Boolean) {
            // Pages are laid out in PDF points and rendered at twice that resolution.
            pageBitmap = Bitmap.createBitmap(LinkedPdfWriter.WIDTH * 2, LinkedPdfWriter.HEIGHT * 2, Bitmap.Config.ARGB_8888)
            // The 2× scale lets all later drawing use point coordinates on the double-size bitmap.
            canvas = Canvas(pageBitmap!!).apply {
                scale(2f, 2f)
                drawColor(Color.WHITE)
            }
            pageLinks = mutableListOf()
            if (first) {
                val renderedLogo = images.load(card.logoId, true)
                val renderedPhoto = images.load(card.photoId, true)
                try {
                    val renderer = CardHeaderRenderer(card, renderedLogo, renderedPhoto, 476f)
                    canvas.save()
                    // The header is laid out 476 wide and scaled by 1.25, spanning 595 points, and
                    // y continues below its scaled height.
                    canvas.scale(1.25f, 1.25f)
                    renderer.draw(canvas)
                    canvas.restore()
                    y = renderer.height * 1.25f
                } finally {
                    renderedLogo?.recycle()
                    renderedPhoto?.recycle()
                }
            } else {
                // Continuation pages begin 36 points down with the name as a heading and 12 extra
                // points of gap.
                y = 36f
                text(card.name, 22f, Color.rgb(21, 36, 58), bold = true)
                y += 12f
            }
        }

        try {
            newPage(first = true)
            card.links.forEach { link ->
                val title = makeLayout(link.title, 15f, 467, Color.rgb(21, 36, 58), true)
                // Only the displayed text drops the mailto: or tel: prefix; the recorded link
                // keeps the full URL.
                val url = makeLayout(link.url.removePrefix("mailto:").removePrefix("tel:"), 12f, 467, Color.DKGRAY)
                // Each block gets 32 points of padding around its two layouts; it is drawn height
                // minus 8 tall and followed by a 6-point gap.
                val height = title.height + url.height + 32f
                // 752 keeps blocks above the footer rule at 775: with y 700 and height 60 the
                // block would end at 760, so it moves to a new page.
                if (y + height > 752f) {
                    finishPage()
                    newPage(first = false)
                }
                val pill = Paint().apply {
                    color = Color.rgb(244, 246, 250)
                }
                canvas.drawRoundRect(RectF(40f, y, 555f, y + height - 8), 8f, 8f, pill)
                val bar = Paint().apply { color = accent }
                canvas.drawRect(40f, y + 8f, 44f, y + height - 16f, bar)
                canvas.save()
                canvas.translate(56f, y + 10f)
                title.draw(canvas)
                canvas.restore()
                canvas.save()
                canvas.translate(56f, y + 16f + title.height)
                url.draw(canvas)
                canvas.restore()
                // The clickable area matches the shaded block exactly.
                pageLinks += PdfLink(40f, y, 555f, y + height - 8f, link.url)
                y += height + 6f
            }
            finishPage()
            val directory = File(context.cacheDir, "pdf").also {
                // mkdirs returns false for an existing directory, so isDirectory accepts that
                // case.
                check(it.mkdirs() || it.isDirectory)
            }
            // Removes cached files older than seven days, 604,800,000 ms.
            directory.listFiles().orEmpty()
                .filter { System.currentTimeMillis() - it.lastModified() > 7L * 24L * 60L * 60L * 1000L }
                .forEach(File::delete)
            // The lock keeps concurrent exports from reserving the same sequence for a stem; if
            // the new sequence cannot be committed, the reserved file is deleted and the export
            // fails.
            val file = synchronized(PdfNames) {
                val stem = PdfNames.stem(card.profession, card.name)
                val preferences = context.getSharedPreferences("pdf_sequences", Context.MODE_PRIVATE)
                val name = PdfNames.reserve(directory, stem, preferences.getLong(stem, 0))
                if (!preferences.edit().putLong(stem, name.sequence).commit()) {
                    name.file.delete()
                    throw IOException("Não foi possível salvar a sequência do PDF.")
                }
                name.file
            }
            try {
                FileOutputStream(file).use { output -> LinkedPdfWriter.write(pages, output, payload) }
            } catch (error: Exception) {
                file.delete()
                throw error
            }
            return file
        } catch (error: OutOfMemoryError) {
            throw IOException("Memória insuficiente para exportar o cartão. Tente novamente.", error)
        } finally {
            // Recycles a page left open by an error, along with the footer logo.
            pageBitmap?.recycle()
            logo?.recycle()
        }
    }

    /**
     * Builds a left-aligned layout that wraps at width points with no extra top or bottom padding,
     * so its height is just the text lines.
     */
    private fun makeLayout(
        text: String,
        size: Float,
        width: Int,
        color: Int,
        bold: Boolean = false,
    ): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
    }

}
