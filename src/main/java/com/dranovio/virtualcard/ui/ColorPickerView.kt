/*
 * A color chooser that shows a palette grid, a chip and label for the current color, and a button
 * that opens a custom-color dialog. Palette taps and the dialog's apply button both go through
 * select, which checks the color, stores currentHex, repaints through updateSelection and then
 * calls onSelected. The dialog keeps a local candidate color synced between three HSL sliders and
 * an optional hex field, and sends each change to onPreview. If the dialog is closed without
 * applying, the preview goes back to currentHex. At most one dialog is open at a time: it is held
 * in activeDialog and dismissed when the view is detached.
 */
package com.dranovio.virtualcard.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.dranovio.virtualcard.R
import com.dranovio.virtualcard.domain.CardColors
import com.dranovio.virtualcard.domain.DigitalCard
import kotlin.math.roundToInt

class ColorPickerView(
    context: Context,
    private val title: String,
    initial: String,
    private val onPreview: (String) -> Unit,
    private val onSelected: (String) -> Unit,
) : LinearLayout(context) {
    /**
     * An invalid initial value falls back to the default color. After construction, only select
     * changes this value, because the setter is private.
     */
    var currentHex = if (DigitalCard.validColor(initial)) initial else CardColors.DEFAULT
        private set

    /**
     * Pairs each palette swatch with its button, so updateSelection can repaint every check mark,
     * stroke and description in one pass.
     */
    private val swatches = mutableListOf<Pair<CardColors.Swatch, Button>>()
    private val currentLabel = label("")
    private val currentChip = View(context)
    /**
     * Set when a dialog is shown and cleared by that dialog's dismiss listener while it is still
     * the active one. It lets a new dialog close the previous one and lets onDetachedFromWindow
     * close the open one.
     */
    private var activeDialog: AlertDialog? = null

    /**
     * Context-only constructor with a default title and color and callbacks that do nothing.
     */
    constructor(context: Context) : this(context, "Cor", CardColors.DEFAULT, {}, {})

    init {
        orientation = VERTICAL
        addView(label(title).apply { textSize = 18f })

        val grid = GridLayout(context).apply {
            columnCount = 4
            rowCount = 3
        }
        CardColors.palette.forEachIndexed { index, swatch ->
            val button = button("").apply {
                minWidth = 0
                minimumWidth = dp(48)
                textSize = 22f
                tooltipText = swatch.name
                // Clearing the tint lets the GradientDrawable background set in updateSelection
                // show its own color.
                backgroundTintList = null
                setOnClickListener { select(swatch.hex) }
            }
            grid.addView(
                button,
                GridLayout.LayoutParams().apply {
                    // The grid cell comes from the palette index: index 5 gives row 5 / 4 = 1 and
                    // column 5 % 4 = 1.
                    rowSpec = GridLayout.spec(index / 4, GridLayout.FILL, 1f)
                    columnSpec = GridLayout.spec(index % 4, GridLayout.FILL, 1f)
                    // A width of 0 with column weight 1 makes the four columns share the row width
                    // equally.
                    width = 0
                    height = dp(48)
                    setMargins(dp(3), dp(4), dp(3), dp(4))
                },
            )
            swatches += swatch to button
        }
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    currentChip,
                    LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) },
                )
                addView(currentLabel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, dp(8), 0, dp(8))
            },
        )
        addView(
            button("Cor personalizada").apply {
                contentDescription = "$title: cor personalizada"
                setOnClickListener { showCustomColor() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        // With an invalid initial value the default color is kept and onSelected is not called
        // until the user picks a color.
        if (!DigitalCard.validColor(initial)) {
            addView(label("O valor anterior é inválido; escolha uma cor antes de salvar."))
        }
        // Paints the starting state of every swatch, the chip and the label before any
        // interaction.
        updateSelection()
    }

    private fun dp(value: Int) = CardViews.dp(context, value)
    private fun label(value: String) =
        CardViews.text(context, value, 16f, Color.rgb(21, 36, 58))

    private fun button(value: String) = Button(context).apply {
        text = value
        isAllCaps = false
        minimumHeight = dp(48)
    }

    private fun select(hex: String) {
        // require throws IllegalArgumentException on bad input. Callers pass either palette hexes
        // or the dialog candidate, which is only set from slider output, from text that passed
        // validColor, or from the already valid currentHex.
        require(DigitalCard.validColor(hex))
        // State is stored and repainted before the callback runs, so a listener that reads
        // currentHex sees the new value.
        currentHex = hex
        updateSelection()
        onSelected(hex)
    }

    private fun updateSelection() {
        swatches.forEach { (swatch, button) ->
            val selected = swatch.hex.equals(currentHex, ignoreCase = true)
            button.isSelected = selected
            button.text = if (selected) "✓" else ""
            button.setTextColor(CardColors.textOn(CardColors.rgb(swatch.hex)))
            button.contentDescription =
                "$title: ${swatch.name}" + if (selected) ", selecionada" else ""
            button.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(CardColors.rgb(swatch.hex))
                // The selected swatch gets a 3dp stroke in the same contrast color as its check
                // mark. The others get a 1dp gray stroke.
                setStroke(
                    dp(if (selected) 3 else 1),
                    if (selected) CardColors.textOn(CardColors.rgb(swatch.hex)) else Color.GRAY,
                )
            }
        }
        // Colors that are not in the palette are labeled "Personalizada".
        val swatchName =
            CardColors.palette.firstOrNull { it.hex.equals(currentHex, true) }?.name
                ?: "Personalizada"
        currentLabel.text = context.getString(R.string.color_selected_format, swatchName, currentHex)
        currentChip.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(CardColors.rgb(currentHex))
            setStroke(dp(1), Color.GRAY)
        }
    }

    /**
     * Builds and shows a new dialog on each call and returns it. Edits stay in the local candidate
     * until the positive button commits them through select.
     */
    fun showCustomColor(): AlertDialog {
        activeDialog?.dismiss()
        // Lets the dismiss listener tell an apply apart from a cancel, back press or detach.
        var applied = false
        var candidate = currentHex
        // Suppresses listener feedback while the sliders and hex field are synced in code.
        var updating = false
        val fields = CardColors.hsl(CardColors.rgb(currentHex))
        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        val preview = label("Texto de exemplo").apply {
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(16), dp(12), dp(16))
        }
        content.addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val hexLabel = label(candidate).also(content::addView)
        val seekBars = mutableListOf<SeekBar>()
        val names = mutableListOf<TextView>()
        listOf("Tonalidade", "Saturação", "Luminosidade").forEachIndexed { index, name ->
            val text = label(name).also {
                names += it
                content.addView(it)
            }
            val bar = SeekBar(context).apply {
                // Hue is held in tenths of a degree, from 0 to 3600. Saturation and lightness are
                // held in thousandths, from 0 to 1000. Example: a hue of 210 gives 210 / 360 ×
                // 3600 = 2100, and a saturation of 0.5 gives 500.
                max = if (index == 0) 3600 else 1000
                progress = ((listOf(fields.hue / 360, fields.saturation, fields.lightness)[index] * max).roundToInt())
                minimumHeight = dp(48)
                contentDescription = "$title: $name"
                // Clearing the tints lets the custom thumb and the gradient tracks set in refresh
                // show as drawn.
                thumbTintList = null
                progressTintList = null
                progressBackgroundTintList = null
                thumb = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                    setStroke(dp(2), Color.DKGRAY)
                    setSize(dp(24), dp(24))
                }
                seekBars += this
            }
            content.addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        }
        val advanced = button("Informar hexadecimal (opcional)")
        content.addView(advanced, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val hexInput = EditText(context).apply {
            hint = "#RRGGBB"
            contentDescription = "$title: hexadecimal"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
            // Seven characters hold "#" plus six hex digits.
            filters = arrayOf(InputFilter.LengthFilter(7))
            setText(currentHex)
            minimumHeight = dp(48)
            visibility = View.GONE
        }
        content.addView(hexInput, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        content.addView(label("O texto se adapta para preto ou branco. A cor escolhida é preservada."))

        // Turns slider positions back into a color: progress values 2100, 500 and 400 become hue
        // 210, saturation 0.5 and lightness 0.4.
        fun hsl() = CardColors.fromHsl(
            seekBars[0].progress / 10.0,
            seekBars[1].progress / 1000.0,
            seekBars[2].progress / 1000.0,
        )

        fun refresh() {
            val color = CardColors.rgb(candidate)
            preview.setBackgroundColor(color)
            preview.setTextColor(CardColors.textOn(color))
            hexLabel.text = candidate
            // The labels show tenths: hue 2100 / 10 = 210.0, and saturation 500 / 10 = 50.0, which
            // reads as a percentage.
            names[0].text = context.getString(R.string.color_hue_value, seekBars[0].progress / 10.0)
            names[1].text = context.getString(R.string.color_saturation_value, seekBars[1].progress / 10.0)
            names[2].text = context.getString(R.string.color_lightness_value, seekBars[2].progress / 10.0)
            val hue = seekBars[0].progress / 10.0
            val saturation = seekBars[1].progress / 1000.0
            val lightness = seekBars[2].progress / 1000.0
            // Each track shows its own range: the full hue wheel; gray to full saturation at the
            // current hue and lightness; and black through the mid-lightness color to white.
            val gradients = listOf(
                intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED),
                intArrayOf(
                    CardColors.fromHsl(hue, 0.0, lightness),
                    CardColors.fromHsl(hue, 1.0, lightness),
                ),
                intArrayOf(Color.BLACK, CardColors.fromHsl(hue, saturation, 0.5), Color.WHITE),
            )
            seekBars.forEachIndexed { index, bar ->
                bar.progressDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradients[index]).apply {
                    cornerRadius = dp(4).toFloat()
                }
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle("$title • personalizada")
            .setView(ScrollView(context).apply { addView(content) })
            .setPositiveButton("Aplicar cor", null)
            .setNegativeButton("Cancelar", null)
            .create()

        seekBars.forEach { bar ->
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Skips changes made in code, such as those from the hex watcher, so the
                    // sliders and the text do not keep updating each other.
                    if (!fromUser || updating) return
                    candidate = CardColors.hex(hsl())
                    // The flag makes the text watcher ignore this setText, so it does not re-parse
                    // the hex and move the sliders again.
                    updating = true
                    hexInput.setText(candidate)
                    hexInput.error = null
                    updating = false
                    // A slider always yields a valid color, so apply is enabled again even after
                    // bad text. getButton can return null before the dialog is shown, hence the
                    // safe call.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                    refresh()
                    onPreview(candidate)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })
        }
        // Hiding the field throws away any typed text: it restores the candidate, clears the error
        // and enables apply again, because the candidate is always valid.
        advanced.setOnClickListener {
            hexInput.visibility = if (hexInput.visibility == View.GONE) View.VISIBLE else View.GONE
            if (hexInput.visibility == View.GONE) {
                updating = true
                hexInput.setText(candidate)
                hexInput.error = null
                updating = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
        }
        hexInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(sequence: Editable?) = Unit
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (updating) return
                // Leading and trailing spaces are trimmed. On invalid text, apply is disabled and
                // an error is shown, while candidate keeps the last valid color.
                val value = sequence.toString().trim()
                val valid = DigitalCard.validColor(value)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = valid
                hexInput.error = if (valid) null else "Use #RRGGBB (ex.: #185C9E)."
                if (valid) {
                    candidate = value
                    val next = CardColors.hsl(CardColors.rgb(candidate))
                    updating = true
                    // Example: a color with hue 120, saturation 0.25 and lightness 0.4 sets the
                    // bars to 1200, 250 and 400.
                    seekBars[0].progress = (next.hue * 10).roundToInt()
                    seekBars[1].progress = (next.saturation * 1000).roundToInt()
                    seekBars[2].progress = (next.lightness * 1000).roundToInt()
                    updating = false
                    refresh()
                    onPreview(candidate)
                }
            }
        })

        // Any close without apply sends the committed color back to onPreview. After an apply,
        // select has already reported the new color.
        dialog.setOnDismissListener {
            if (!applied) onPreview(currentHex)
            if (activeDialog === dialog) activeDialog = null
        }
        dialog.setOnShowListener {
            // The positive button exists only once the dialog is shown, so its click handler is
            // attached here instead of through the builder.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                applied = true
                select(candidate)
                dialog.dismiss()
            }
            // The first paint of the preview, labels and gradient tracks happens once the dialog
            // is on screen.
            refresh()
        }
        activeDialog = dialog
        dialog.show()
        return dialog
    }

    /**
     * Dismissing here also runs the dismiss listener, which reverts the preview and clears
     * activeDialog.
     */
    override fun onDetachedFromWindow() {
        activeDialog?.dismiss()
        super.onDetachedFromWindow()
    }
}
