/*
 * General parameters that also expose the ad's request parameters.
 */
package io.bidmachine.unified

import io.bidmachine.AdRequestParameters
import io.bidmachine.GeneralParams

interface UnifiedParams : GeneralParams {
    fun getAdRequestParameters(): AdRequestParameters
}
