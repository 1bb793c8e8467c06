/*
 * Shows saved widget templates in a grid for browsing and editing, padding the list with null
 * cells so its length is always a multiple of four. setData diffs the new list against the current
 * cells through WidgetsDiffUtils and rebinds only the rows whose delete-button visibility changes.
 * It then replaces the stored list and the per-widgetId counts that setItem reads. Holders pass
 * clicks, delete requests and title edits to the public callbacks, which are read when each event
 * fires, so they can be set after construction.
 */
package com.norletor.commondynamiccontentlib.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

internal class WidgetListAdapter : RecyclerView.Adapter<WidgetListAdapter.WidgetViewHolder>() {

    /**
     * Current cells: the templates in order, then null placeholders that fill out the last row of
     * four.
     */
    private val widgetData = mutableListOf<WidgetTemplate?>()
    /**
     * Number of templates per widgetId in the current list; a cell offers delete only when its
     * widgetId appears more than once.
     */
    private val widgetCounts = mutableMapOf<String, Int>()

    var onItemClick: ((WidgetTemplate) -> Unit)? = null
    /**
     * Receives the template id and a callback; the Boolean passed back is written to that cell's
     * editing flag.
     */
    var onItemDeleteClicked: ((String, (deleted: Boolean) -> Unit) -> Unit)? = null
    var onItemEdited: ((WidgetTemplate, String) -> Unit)? = null
    /**
     * Rebinds every cell because each bind reads this flag to set the editable and deletable
     * state.
     */
    var isEditing = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    fun setData(newWidgetData: List<WidgetTemplate>) {
        // The old list still holds the previous null padding cells, which never match a new item,
        // so the diff reports them as removed.
        val diff = DiffUtil.calculateDiff(WidgetsDiffUtils(widgetData, newWidgetData))
        diff.dispatchUpdatesTo(this)

        // Counted before widgetCounts is replaced, because updateDeleteButtons compares these new
        // counts against the old ones still stored there.
        val newCounts = getWidgetCounts(newWidgetData)

        // Only notify changes for difference between old and new to prevent entire grid being redrawn.
        updateDeleteButtons(newWidgetData, newCounts)

        widgetData.clear()
        widgetData.addAll(newWidgetData)

        widgetCounts.clear()
        widgetCounts.putAll(newCounts)

        // Example: 6 templates give padding 2, so null cells are added at positions 6 and 7, for 8
        // cells in all; 8 templates add none.
        val padding = widgetData.size % 4
        if (padding > 0) {
            repeat(4 - padding) {
                widgetData.add(null)
            }
            // The diff above described the list without these cells.
            notifyItemRangeInserted(newWidgetData.size, 4 - padding)
        }
    }

    private fun getWidgetCounts(newWidgetData: List<WidgetTemplate>) = mutableMapOf<String, Int>()
        .apply {
            newWidgetData.forEach {
                this[it.widgetId] = (this[it.widgetId] ?: 0) + 1
            }
        }


    /**
     * Notifies only positions whose delete visibility crosses the threshold of two, such as a
     * widgetId going from count 1 to 2 or from 3 to 1. Indices are positions in the new list,
     * which match the adapter after the diff was dispatched. Nothing is notified outside editing,
     * where no cell is deletable.
     */
    private fun updateDeleteButtons(
        newWidgetData: List<WidgetTemplate>,
        newWidgetCounts: MutableMap<String, Int>
    ) {
        if (!isEditing) {
            return
        }

        newWidgetData.forEachIndexed { index, widget ->
            val oldCount = widgetCounts[widget.widgetId] ?: 0
            val newCount = newWidgetCounts[widget.widgetId] ?: 0

            if (oldCount < 2) {
                if (newCount > 1) {
                    notifyItemChanged(index)
                }
            } else if (newCount < 2) {
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount() = widgetData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        val view = WidgetGridItemView(parent.context)

        return WidgetViewHolder(view)
    }

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.setItem(widgetData[position])
    }


    inner class WidgetViewHolder(val view: WidgetGridItemView) :
        RecyclerView.ViewHolder(view) {

        var template: WidgetTemplate? = null

        init {
            view.setOnClickListener { _ ->
                template?.let { onItemClick?.invoke(it) }
            }
            view.deleteButton.setOnClickListener {
                template?.let { template ->
                    onItemDeleteClicked?.invoke(
                        template.id,
                        { deleted ->
                            view.editing = deleted
                        })
                }
            }
            // Reports the title only when the field loses focus, using the text as it stands at
            // that moment.
            view.editableTitleView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Focus lost
                    template?.let { template ->
                        // Update name
                        onItemEdited?.apply {
                            invoke(template, view.editableTitleView.text.toString())
                        }
                    }
                }
            }


        }

        fun setItem(template: WidgetTemplate?) {
            this.template = template
            // Null padding cells get count 0, so they are never deletable.
            val count = template?.let { widgetCounts[it.widgetId] } ?: 0
            view.editable = isEditing
            view.deletable = isEditing && count > 1
            if (template == null) {
                view.empty = true
            } else {
                view.title = template.name

                val drawable =
                    Drawable.createFromPath(template.thumbnail?.replace("file://", ""))
                view.setWidgetImage(drawable)
                view.empty = false
            }
        }

    }

}
