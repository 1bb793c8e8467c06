/*
 * Tells DiffUtil how two lists of store results differ: identity comes from the id, contents from
 * equals.
 */
package com.norletor.commondynamiccontentlib.ui

import androidx.recyclerview.widget.DiffUtil
import com.norletor.commondynamiccontentlib.models.WidgetOnlineModel

/**
 * Store results are the same item when their ids match.
 */
internal class WidgetManifestsDiffUtils(
    private val oldList: List<WidgetOnlineModel>,
    private val newList: List<WidgetOnlineModel>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    /**
     * The same id with different fields counts as a change, so DiffUtil rebinds that row instead
     * of removing it and inserting it again.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
