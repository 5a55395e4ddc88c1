/*
 * Builds outlines for image shapes and paints bitmaps clipped to them. Painter asks ImageGeometry
 * where the bitmap sits in the rect and draws it into an offscreen layer masked by path's outline.
 * It keeps the last rect, shape and mask, and rebuilds the mask only when the rect or shape
 * changes.
 */
package com.dranovio.virtualcard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import com.dranovio.virtualcard.domain.ImageFrame
import com.dranovio.virtualcard.domain.ImageGeometry
import com.dranovio.virtualcard.domain.ImageShape

import kotlin.math.cos
import kotlin.math.sin

object FramedImage {
    fun path(rect: RectF, shape: ImageShape): Path = Path().also { path ->
        when (shape) {
            ImageShape.CIRCLE -> path.addOval(rect, Path.Direction.CW)
            ImageShape.SQUARE,
            ImageShape.RECTANGLE -> {
                // The corner radius is 8% of the shorter side, so a 200×100 rect gets a radius of
                // 8.
                val radius = minOf(rect.width(), rect.height()) * 0.08f
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            }
            ImageShape.HEXAGON -> {
                // Six corners stretched to fill the rect; each corner is rounded with a quadratic curve
                val points = (0..5).map { side ->
                    val angle = side * (Math.PI / 3.0)
                    // Dividing the y radius by sin 60° makes corners 1, 2, 4 and 5 reach the top
                    // and bottom edges. A 100×100 rect at the origin gives (100,50), (75,100),
                    // (25,100), (0,50), (25,0) and (75,0).
                    PointF(
                        rect.centerX() + rect.width() / 2f * cos(angle).toFloat(),
                        rect.centerY() + rect.height() / 2f /
                            sin(Math.PI / 3.0).toFloat() * sin(angle).toFloat(),
                    )
                }
                // Returns the point 7% of the way along the line between the two points, which
                // sets how much of each edge the rounded corners take up.
                fun toward(from: PointF, to: PointF): PointF {
                    val amount = 0.07f
                    return PointF(
                        from.x + (to.x - from.x) * amount,
                        from.y + (to.y - from.y) * amount,
                    )
                }
                // Starting just off corner 0, on the edge toward corner 5, lets the last lineTo
                // end exactly here before close.
                val start = toward(points[0], points[5])
                path.moveTo(start.x, start.y)
                points.indices.forEach { index ->
                    val corner = points[index]
                    val next = points[(index + 1) % 6]
                    val enter = toward(corner, next)
                    // The corner is only the control point, so the outline rounds off short of it.
                    path.quadTo(corner.x, corner.y, enter.x, enter.y)
                    val exit = toward(next, corner)
                    path.lineTo(exit.x, exit.y)
                }
                path.close()
            }
        }
    }

    class Painter {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val sourceMode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        private val bounds = RectF()
        private val destination = RectF()
        private var shape: ImageShape? = null
        private var mask = Path()

        fun draw(canvas: Canvas, image: Bitmap, rect: RectF, frame: ImageFrame) {
            val placement = ImageGeometry.place(
                image.width,
                image.height,
                rect.width().toDouble(),
                rect.height().toDouble(),
                frame,
            )
            // RectF equality compares coordinates, so the mask is reused for a different RectF
            // with the same values.
            if (bounds != rect || shape != frame.shape) {
                bounds.set(rect)
                shape = frame.shape
                mask = path(rect, frame.shape)
            }
            val save = canvas.saveLayer(rect, null)
            // The mask is painted with no transfer mode, because the previous call left SRC_IN on
            // the shared paint.
            paint.xfermode = null
            canvas.drawPath(mask, paint)
            // SRC_IN keeps bitmap pixels only where the mask was painted in this layer, and
            // restoreToCount then composites the result onto the canvas.
            paint.xfermode = sourceMode
            // Placement offsets are relative to the rect's top-left corner, so they are shifted by
            // rect.left and rect.top.
            destination.set(
                rect.left + placement.left.toFloat(),
                rect.top + placement.top.toFloat(),
                rect.left + (placement.left + placement.width).toFloat(),
                rect.top + (placement.top + placement.height).toFloat(),
            )
            canvas.drawBitmap(image, null, destination, paint)
            canvas.restoreToCount(save)
        }
    }
}
