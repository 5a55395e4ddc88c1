/*
 * Stand-in for Android's PDF renderer, which has no implementation under Robolectric: a shadow of
 * android.graphics.pdf.PdfRenderer, registered for every run in robolectric.properties. It hands
 * the page count on to Apache PDFBox, and a password error on as SecurityException, as the
 * platform renderer reports it.
 */
package stubs

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private var pages = 0

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: it belongs to the caller.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        pages = try {
            Loader.loadPDF(bytes).use { it.numberOfPages }
        } catch (error: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", error)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = pages

    @Implementation
    protected fun close() = Unit
}
