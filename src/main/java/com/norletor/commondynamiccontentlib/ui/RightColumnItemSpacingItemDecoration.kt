/*
 * Sets the right gap of each item from its column, which it works out from the item's adapter
 * position.
 */
package com.norletor.commondynamiccontentlib.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps a gap of spacing pixels right of every grid item but those in the rightmost column.
 */
internal class RightColumnItemSpacingItemDecoration(
    private val columnCount: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With columnCount 3, positions 2 and 5 fall in column 2, the last, so they get 0;
        // position 4 falls in column 1 and gets spacing.
        val column = parent.getChildAdapterPosition(view) % columnCount
        outRect.right = if (column == columnCount - 1) 0 else spacing
    }
}
