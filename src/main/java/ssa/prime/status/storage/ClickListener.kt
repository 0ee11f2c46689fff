package ssa.prime.status.storage

import android.view.View

/**
 * Callback for a click on one item of a list, passing the item's position, data and view.
 */
interface ClickListener<T> {
    /**
     * Called when a view has been clicked.
     *
     * @param position The position that was clicked
     * @param item     The data item for said position.
     * @param v        The view that was clicked
     */
    fun onItemClick(position: Int, item: T, v: View)
}
