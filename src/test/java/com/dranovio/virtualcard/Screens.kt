package com.dranovio.virtualcard

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app under test, waiting for its work, reading and using a screen, test data and refusals. */
object Screens {
    val app: CardApplication get() = RuntimeEnvironment.getApplication() as CardApplication

    /** Lets app.io and the main looper run until both have nothing left. */
    fun settle(rounds: Int = 6) = repeat(rounds) {
        app.io.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text and button of the view tree, in order: "[Botão] label" for buttons. */
    fun lines(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[Campo] ${view.text.ifEmpty { view.hint ?: "" }}")
        view is Button -> listOf("[Botão] ${view.text}")
        view is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
        view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.let { "[Imagem] $it" })
    }

    fun button(view: View, label: String): Button = find(view) { it is Button && it.text.toString() == label } as Button

    fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

    fun click(activity: Activity, label: String) = button(activity.window.decorView, label).performClick()

    /** A small PNG as a picked image would arrive. */
    fun png(): InputStream = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().inputStream()

    /** Asserts that the block is refused with exactly this message. */
    fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)
}
