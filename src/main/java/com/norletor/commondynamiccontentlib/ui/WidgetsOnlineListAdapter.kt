/*
 * Lists widgets available online; each row shows a thumbnail loaded by Picasso, a title, a
 * description, and subject and grade lines with bold labels. setData dispatches a DiffUtil result
 * computed with WidgetManifestsDiffUtils before it replaces the stored list, so the diff sees both
 * the old and the new contents. A row click passes the model last bound to that holder to
 * onItemClick.
 */
package com.norletor.commondynamiccontentlib.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentlib.R
import com.norletor.commondynamiccontentlib.models.WidgetOnlineModel
import com.squareup.picasso.Picasso

internal class WidgetsOnlineListAdapter(
    private val context: Context
) : RecyclerView.Adapter<WidgetsOnlineListAdapter.WidgetOnlineViewHolder>() {

    var onItemClick: ((WidgetOnlineModel) -> Unit)? = null

    private val widgets = mutableListOf<WidgetOnlineModel>()

    fun setData(newWidgets: List<WidgetOnlineModel>) {
        val diff = DiffUtil.calculateDiff(WidgetManifestsDiffUtils(widgets, newWidgets))
        diff.dispatchUpdatesTo(this)

        widgets.clear()
        widgets.addAll(newWidgets)
    }

    inner class WidgetOnlineViewHolder(
        private val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set on every bind and read at click time, so a recycled holder reports the model it
         * currently shows.
         */
        var widgetOnline: WidgetOnlineModel? = null

        init {
            view.setOnClickListener { _ ->
                widgetOnline?.let {
                    onItemClick?.invoke(it)
                }
            }
        }

        fun setItem(widget: WidgetOnlineModel) {
            widgetOnline = widget
            // Views are looked up again on each bind rather than cached in the holder.
            val widgetThumbnailView = view.findViewById<ImageView>(R.id.widget_thumbnail)
            Picasso.with(context)
                .load(widget.thumbnail)
                .into(widgetThumbnailView)

            val titleView = view.findViewById<TextView>(R.id.widget_title)
            titleView.text = widget.name

            val descriptionView = view.findViewById<TextView>(R.id.widget_description)
            descriptionView.text = widget.description

            val subjectsLabel = context.getString(R.string.subjects)
            // The label, a colon and the comma-separated subjects go into one builder so the label
            // part can be styled.
            val subjectsText = SpannableStringBuilder("$subjectsLabel: ${widget.subjects.joinToString(", ")}")
            // The bold span covers the label plus the colon: a label of length 8 spans indices 0
            // up to 9, exclusive.
            subjectsText.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                subjectsLabel.length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val subjectsView = view.findViewById<TextView>(R.id.widget_subjects)
            subjectsView.text = subjectsText

            val gradesText = formatGrades(widget.grades)
            val gradesLabel = context.getString(R.string.grades)
            val gradesLabelText = SpannableStringBuilder("$gradesLabel: ${gradesText.joinToString(", ")}")
            gradesLabelText.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                gradesLabel.length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val gradesView = view.findViewById<TextView>(R.id.widget_grades)
            gradesView.text = gradesLabelText
        }

        /**
         * Maps grade codes to display text. Codes 0, 1 and 14 use string resources, and any other
         * code is shown one lower, so 2 becomes "1" and 13 becomes "12".
         */
        private fun formatGrades(grades: List<Int>): List<String> {
            return grades.map { grade ->
                when (grade) {
                    0 -> context.getString(R.string.pre_k)
                    1 -> context.getString(R.string.kindergarten)
                    14 -> context.getString(R.string.post_secondary)
                    else -> "${grade - 1}"
                }
            }
        }
    }

    /**
     * Inflated without attaching to the parent, because RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetOnlineViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_online_item, parent, false)

        return WidgetOnlineViewHolder(view)
    }

    override fun onBindViewHolder(holder: WidgetOnlineViewHolder, position: Int) {
        holder.setItem(widgets[position])
    }

    override fun getItemCount() = widgets.size
}
