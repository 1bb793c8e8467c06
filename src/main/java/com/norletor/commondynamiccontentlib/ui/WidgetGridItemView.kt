/*
 * A RelativeLayout that inflates a fixed item layout into itself and shows or hides its children
 * according to four flags. The constructors call init, which finds the children, applies the
 * styled colors and title, and then calls updateState. Each flag setter calls updateState again,
 * so visibility follows the latest empty, editable, deletable and editing values. The title is
 * copied into both the read-only and the editable text views.
 */
package com.norletor.commondynamiccontentlib.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norletor.commondynamiccontentlib.R

class WidgetGridItemView : RelativeLayout {

    /**
     * The getter reads only textView, so text typed into editableTitleView is not returned here.
     */
    var title: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
            editableTitleView.setText(value, TextView.BufferType.EDITABLE)
        }

    /**
     * Property initializers skip the custom setters, so defaults reach the views only through
     * init.
     */
    var textColor: Int = Color.BLACK
        set(value) {
            field = value
            textView.setTextColor(field)
        }

    var textBackground: Int = Color.WHITE
        set(value) {
            field = value
            textView.setBackgroundColor(field)
        }

    /**
     * Takes effect only while editable is true and editing is false.
     */
    var deletable: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    var editable: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    /**
     * When true, it overrides the other flags and draws a spacer-colored placeholder.
     */
    var empty: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    var editing: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    /**
     * Assigned in init; reading one before that throws.
     */
    private lateinit var imageView: ImageView
    private lateinit var textView: TextView
    lateinit var deleteButton: Button
    lateinit var editingProgress: ProgressBar
    lateinit var editableTitleView: EditText
    private lateinit var innerView: LinearLayout

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    /**
     * Children must be looked up before the color and title setters run, because those setters
     * write to the views.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.WidgetGridItemView, defStyle, 0
        )

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.widget_user_item, this)
        imageView = findViewById(R.id.widgetImageView)
        textView = findViewById(R.id.widgetTitleView)
        innerView = findViewById(R.id.widgetInnerView)
        deleteButton = findViewById(R.id.widgetDeleteButton)
        editingProgress = findViewById(R.id.widgetEditingProgress)
        editableTitleView = findViewById(R.id.widgetEditableTitleView)

        // Needed because the initializers above do not call the setters.
        textView.setTextColor(Color.BLACK)
        textView.setBackgroundColor(Color.WHITE)

        // Falls back to the current value, black, when the attribute is absent.
        textColor = attributes.getColor(
            R.styleable.WidgetGridItemView_textForeground,
            textColor
        )
        textBackground = attributes.getColor(
            R.styleable.WidgetGridItemView_textBackground,
            textBackground
        )

        // A missing attribute yields an empty title, not null.
        title = attributes.getString(R.styleable.WidgetGridItemView_title) ?: ""

        editableTitleView.setSelectAllOnFocus(true)

        // Released only after the last attribute read.
        attributes.recycle()

        // Needed because the flag initializers never trigger updateState.
        updateState()
    }

    private fun updateState() {
        if (empty) {
            // INVISIBLE keeps the image and text space reserved, so an empty cell keeps its size.
            imageView.visibility = View.INVISIBLE
            textView.visibility = View.INVISIBLE
            editableTitleView.visibility = View.GONE
            deleteButton.visibility = View.GONE
            editingProgress.visibility = View.GONE
            innerView.background = ColorDrawable(ContextCompat.getColor(context, R.color.spacer_color))
        } else {
            // Clears the spacer background left over from an earlier empty state.
            innerView.background = null
            imageView.visibility = View.VISIBLE
            if (editable) {
                editableTitleView.visibility = View.VISIBLE
                // With editable, deletable and editing all true, the delete button is hidden and
                // the progress bar is shown.
                deleteButton.visibility = if (deletable && !editing) View.VISIBLE else View.GONE
                textView.visibility = View.GONE
            } else {
                editableTitleView.visibility = View.GONE
                deleteButton.visibility = View.GONE
                textView.visibility = View.VISIBLE
            }
            editingProgress.visibility = if (editing) View.VISIBLE else View.GONE
        }
    }

    fun setWidgetImage(image: Drawable?) {
        // Passing null clears the image.
        imageView.setImageDrawable(image);
    }
}
