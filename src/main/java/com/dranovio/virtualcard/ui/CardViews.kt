/*
 * Builds the card preview: a vertical PreviewLayout with a CardHeaderView on top and one bordered
 * button per link below it. PreviewLayout keeps the header and each row's border drawable, so
 * updateColors can recolour an existing preview in place instead of building a new one.
 */
package com.dranovio.virtualcard.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.domain.CardColors
import com.dranovio.virtualcard.domain.DigitalCard

object CardViews {
    /**
     * Converts dp to pixels, truncating, e.g. 10 at density 2.75 gives 27.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * radius is applied as pixels, not converted from dp.
     */
    fun panel(color: Int, radius: Float = 16f) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    fun text(context: Context, value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        // TextView reads this size as sp.
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    fun contrast(color: Int) = CardColors.textOn(color)

    fun updateColors(view: View, primary: String, accent: String) {
        // The view must come from preview; any other view fails this cast.
        val layout = view as PreviewLayout
        layout.header.primary = CardColors.rgb(primary)
        // Restrokes the recorded row borders, leaving the rows themselves untouched.
        layout.contactBorders.forEach { it.setStroke(dp(layout.context, 2), CardColors.rgb(accent)) }
    }

    fun preview(context: Context, card: DigitalCard, images: ImageStore, interactive: Boolean = true, onLink: (String) -> Unit): View {
        // Color.parseColor throws on a string it cannot parse, so a bad accent stops the preview
        // from being built.
        val accent = Color.parseColor(card.accentColor)
        val content = PreviewLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = panel(Color.WHITE, 0f)
        }
        content.header = CardHeaderView(context, card, images)
        content.addView(content.header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        card.links.forEachIndexed { index, link ->
            val row = Button(context).apply {
                // Shows the url without a mailto: or tel: scheme, e.g. tel:123 becomes 123.
                text = context.getString(R.string.contact_line, link.title, link.url.removePrefix("mailto:").removePrefix("tel:"))
                isAllCaps = false
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                textSize = 16f
                setTextColor(Color.rgb(21, 36, 58))
                minHeight = dp(context, 64)
                setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
                background = panel(Color.rgb(244, 246, 250), 0f).apply { setStroke(dp(context, 2), accent) }
                // Non-interactive rows are neither clickable nor focusable, so they act as plain
                // labels.
                if (interactive) setOnClickListener { onLink(link.url) } else { isClickable = false; isFocusable = false }
            }
            // Kept so that updateColors reaches the same drawable this row paints.
            content.contactBorders += row.background as GradientDrawable
            content.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The first row sits flush under the header; later rows get a 10 dp top
                    // margin.
                    setMargins(dp(context, 12), if (index == 0) 0 else dp(context, 10), dp(context, 12), dp(context, 4))
                })
        }
        return content
    }

    private class PreviewLayout(context: Context) : LinearLayout(context) {
        lateinit var header: CardHeaderView
        val contactBorders = mutableListOf<GradientDrawable>()
    }
}
