package app.status.saver.util

import android.view.View

/**
 * Callback an adapter uses to report an action code, the affected item and its view.
 */
interface OnItemClickListener<T> {
    fun onItemClick(action: Int, item: T, view: View)
}
