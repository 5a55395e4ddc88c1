/*
 * Imports an image from a content Uri or stream into the app's card_images directory under a fresh
 * UUID and writes two variants for it: a display copy capped at 800 pixels and a share copy capped
 * at 1600. importStream copies the input to a temporary cache file and checks its size and
 * dimensions, decodes it with subsampling and applies its EXIF orientation, then hands the bitmap
 * to writeVariant once per variant. If any step fails, files already written for that id are
 * removed. load, exists, shareFile, staleCandidates and delete read or clean up files by id.
 */
package com.dranovio.virtualcard.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.dranovio.virtualcard.domain.DigitalCard
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ImageStore(private val context: Context) {
    private val directory: File
        get() = File(context.filesDir, "card_images").apply { mkdirs() }

    /**
     * Looks for an existing png first and then a jpg. If neither exists it returns the jpg path,
     * so callers must check isFile. An invalid id throws IllegalArgumentException.
     */
    private fun file(id: String, share: Boolean): File {
        require(DigitalCard.validId(id)) { "Imagem inválida." }
        val base = "$id-${if (share) "share" else "display"}"
        return sequenceOf(File(directory, "$base.png"), File(directory, "$base.jpg")).firstOrNull(File::isFile)
            ?: File(directory, "$base.jpg")
    }

    /**
     * An id counts as present only if both its display and share variants exist.
     */
    fun exists(id: String) = file(id, false).isFile && file(id, true).isFile

    /**
     * A null id, an invalid id or a missing file all give null, because the exception is caught
     * and decodeFile returns null.
     */
    fun load(id: String?, share: Boolean = false): Bitmap? = id?.let {
        runCatching {
            BitmapFactory.decodeFile(file(it, share).path)
        }.getOrNull()
    }

    /**
     * Null logo or photo ids are skipped, so a card with neither image is never missing anything.
     */
    fun missing(card: DigitalCard) = listOfNotNull(card.logoId, card.photoId).any { id -> !exists(id) }

    internal fun shareFile(id: String): File = file(id, true).also { require(it.isFile) { "Imagem ausente." } }

    /**
     * The stream is closed by use after the import. A provider that returns no stream leads to an
     * IOException.
     */
    fun importUri(uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.use(::importStream) ?: throw IOException("Não foi possível abrir a imagem.")

    fun importStream(source: InputStream): String {
        val incoming = File.createTempFile("incoming-", ".image", context.cacheDir)
        val id = UUID.randomUUID().toString()
        return try {
            FileOutputStream(incoming).use { output ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val count = source.read(buffer)
                    if (count < 0) break
                    total += count
                    // The check runs before the write, so no more than 20 MiB ever reaches the
                    // temporary file.
                    require(total <= 20 * 1024 * 1024) { "Escolha uma imagem de até 20 MB." }
                    output.write(buffer, 0, count)
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(incoming.path, bounds)
            // Failed bounds decoding leaves the sizes non-positive, which this rejects.
            // Multiplying as Long keeps large dimensions from overflowing Int.
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L) {
                "Imagem inválida ou muito grande."
            }
            // Halve the decode size until the longest side fits in 2048 pixels.
            var sample = 1
            // For a 5000x3000 image: 5000/1 and 5000/2 = 2500 both exceed 2048, but 5000/4 = 1250
            // does not, so sample ends at 4.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            val original = BitmapFactory.decodeFile(incoming.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IOException("Formato de imagem não suportado.")
            // Unreadable EXIF data is treated as normal orientation.
            val orientation = runCatching {
                ExifInterface(incoming.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f); ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f); ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f); ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f, 1f) }
                }
            }
            // For an identity matrix createBitmap may return the original itself, which is why it
            // is recycled only when the two differ.
            val normalized = try {
                Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
            } catch (error: Throwable) {
                original.recycle()
                throw error
            }
            if (normalized !== original) original.recycle()
            try {
                // Both variants share one extension, so file() finds the pair under the same
                // format.
                val extension = if (normalized.hasAlpha()) "png" else "jpg"
                writeVariant(normalized, File(directory, "$id-display.$extension"), 800)
                writeVariant(normalized, File(directory, "$id-share.$extension"), 1600)
            } finally {
                normalized.recycle()
            }
            id
        } catch (error: Throwable) {
            delete(id)
            if (error is OutOfMemoryError) throw IOException("Imagem grande demais para a memória disponível.", error)
            throw error
        } finally {
            incoming.delete()
        }
    }

    private fun writeVariant(source: Bitmap, destination: File, maximumDimension: Int) {
        var dimension = maximumDimension
        while (true) {
            // The ratio is capped at 1, so images are never enlarged. A 2048x1536 source at 800
            // gives 0.390625 and 800x600.
            val ratio = min(1f, dimension.toFloat() / max(source.width, source.height))
            val scaled = Bitmap.createBitmap(
                max(1, (source.width * ratio).roundToInt()),
                max(1, (source.height * ratio).roundToInt()),
                Bitmap.Config.ARGB_8888,
            )
            // Writing to a .tmp file and renaming it means the destination only ever appears once
            // complete.
            val temporary = File("${destination.path}.tmp")
            try {
                Canvas(scaled).apply {
                    // JPEG has no transparency, so the canvas is filled white first.
                    if (destination.extension != "png") drawColor(Color.WHITE)
                    drawBitmap(
                        source,
                        null,
                        Rect(0, 0, scaled.width, scaled.height),
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                    )
                }
                FileOutputStream(temporary).use { output ->
                    if (
                        !scaled.compress(
                            if (destination.extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                            88,
                            output,
                        )
                    ) {
                        throw IOException("Falha ao otimizar imagem.")
                    }
                    output.fd.sync()
                }
                if (temporary.length() <= 4 * 1024 * 1024) {
                    if (!temporary.renameTo(destination)) throw IOException("Não foi possível gravar a imagem.")
                    return
                }
                // Too large: retry with a smaller size, down to 256 pixels.
                require(dimension > 256) { "Imagem otimizada excede 4 MB." }
                // Starting from 1600 the sizes go 1200, 900, 675, 506, 379, 284, then 256. If 256
                // is still too large, the require above fails.
                dimension = max(256, dimension * 3 / 4)
            } finally {
                // This also runs after a successful return, when the renamed .tmp file no longer
                // exists.
                temporary.delete(); scaled.recycle()
            }
        }
    }

    /**
     * Returns ids whose image or .tmp files are more than 24 hours old and are not in keep. It
     * deletes nothing itself.
     */
    fun staleCandidates(keep: Set<String>) = directory.listFiles().orEmpty()
        .filter {
            val suffix = listOf(".jpg", ".jpg.tmp", ".png", ".png.tmp").any(it.name::endsWith)
            suffix && System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000
        }
        .map { it.name.substringBeforeLast('-') }
        .filter(DigitalCard::validId)
        .filterNot(keep::contains)
        .distinct()

    /**
     * Removes all four variant names and their .tmp files. Failures are swallowed, and an invalid
     * id fails the require before any file is deleted.
     */
    fun delete(id: String) {
        runCatching {
            listOf(false, true).forEach { share ->
                listOf("jpg", "png").forEach { extension ->
                    val file = File(directory, "$id-${if (share) "share" else "display"}.$extension")
                    require(DigitalCard.validId(id))
                    file.delete(); File("${file.path}.tmp").delete()
                }
            }
        }
    }
}
