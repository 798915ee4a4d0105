package io.bidmachine.util

import android.view.View
import android.view.ViewGroup

// Bounds are not stated anywhere in the code; a non-negative floor is assumed.
internal fun Int.clampValue(): Int = coerceAtLeast(0)

// Index -1 appends; null params keep the view's own (or the parent's default) LayoutParams.
internal fun ViewGroup.addChildView(view: View, index: Int, params: ViewGroup.LayoutParams?) =
    if (params == null) addView(view, index) else addView(view, index, params)
