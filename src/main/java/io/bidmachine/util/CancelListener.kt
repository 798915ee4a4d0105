/*
 * Internal callback, usable as a lambda, that receives the new cancel state.
 */
package io.bidmachine.util

internal fun interface CancelListener {

    fun onCancelChanged(isCancel: Boolean)

}
