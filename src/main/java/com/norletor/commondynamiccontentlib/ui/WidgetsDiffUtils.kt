/*
 * Tells DiffUtil how the adapter's current cells map onto a new template list. Items match by
 * widgetId and count as unchanged when they are equal. Old null padding cells never match, so they
 * are reported as removed.
 */
package com.norletor.commondynamiccontentlib.ui

import androidx.recyclerview.widget.DiffUtil
import com.norletor.commondynamiccontentshared.models.WidgetTemplate

internal class WidgetsDiffUtils(
    private val oldList: List<WidgetTemplate?>,
    private val newList: List<WidgetTemplate>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        return oldItem?.widgetId == newList[newItemPosition].widgetId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

}
