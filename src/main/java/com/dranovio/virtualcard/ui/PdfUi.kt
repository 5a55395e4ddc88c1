/*
 * Builds screens in code. page makes a ScrollView around a padded vertical column, sets it as the
 * activity content, and uses the title both as the activity title and as the column's first text.
 * text and button add their view to the given parent and return it, so callers can keep it, tag it
 * or add more beneath it.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Builds the plain screens in code: a scrolling page that starts with its title, then texts and
 * buttons added in order.
 */
object PdfUi {
    fun page(activity: Activity, title: String): LinearLayout {
        activity.title = title
        val padding = CardViews.dp(activity, 16)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        activity.setContentView(ScrollView(activity).apply { addView(content) })
        text(activity, content, title, 22f)
        return content
    }

    fun text(context: Context, parent: ViewGroup, value: String, size: Float = 16f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
        }.also(parent::addView)

    fun button(context: Context, parent: ViewGroup, label: String, action: () -> Unit): Button =
        Button(context).apply {
            text = label
            // Keeps labels in their own case instead of the default all-caps button style.
            isAllCaps = false
            setOnClickListener { action() }
        }.also(parent::addView)
}
