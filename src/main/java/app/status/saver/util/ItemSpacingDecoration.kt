/*
 * Gives every RecyclerView cell the same margin on all four sides.
 */
package app.status.saver.util

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the given spacing, in pixels, around every cell of the grid.
 */
class ItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Neighbouring cells each add their own margin. With spacing 8, the gap between two cells
        // is 16 px, while the outer edge gets 8.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
