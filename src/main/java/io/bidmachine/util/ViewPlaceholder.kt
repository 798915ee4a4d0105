/*
 * Remembers where a view sat in its parent so it can later be re-added at the same index with its
 * old layout params.
 */
package io.bidmachine.util

import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

internal class ViewPlaceholder {

    private var parentRef: WeakReference<ViewGroup>? = null
    private var layoutParams: ViewGroup.LayoutParams? = null
    private var index: Int = -1

    fun saveView(view: View) {
        // Without a ViewGroup parent nothing is recorded, and any earlier saved position stays.
        val parent = view.parent ?: return
        if (parent is ViewGroup) {
            // Held weakly, so if the parent has been collected, restoreView only clears.
            parentRef = WeakReference(parent)
            layoutParams = view.layoutParams
            index = parent.indexOfChild(view)
        }
    }

    fun restoreView(view: View) {
        parentRef?.get()?.addChildView(view, index, layoutParams)
        clear()
    }

    fun clear() {
        parentRef?.clear()
        parentRef = null
        layoutParams = null
        index = -1
    }
}
