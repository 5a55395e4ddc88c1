package com.dranovio.virtualcard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app under test, waiting for its work, and reading a screen. */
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
}
