/*
 * Success-or-failure result that may carry a component; SUCCESS and FAILURE are shared instances
 * without one.
 */
package io.bidmachine.util

class Result2(private val successful: Boolean, val component: SystemComponent? = null) {

    val isSuccess: Boolean
        get() = successful

    @Suppress("UNUSED")
    companion object Factory {

        val SUCCESS = Result2(true)

        val FAILURE = Result2(false)

    }

}
