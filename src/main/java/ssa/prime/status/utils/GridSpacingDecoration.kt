/*
 * Every cell gets the same inset of spacing / 2 on all four sides, including the grid's outer
 * edges; with integer division, a spacing of 9 gives 4 per side and 8 pixels between neighbours.
 */
package ssa.prime.status.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Spaces the cells of a grid: half the spacing on each side, so neighbours stand spacing pixels apart.
 */
class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}
