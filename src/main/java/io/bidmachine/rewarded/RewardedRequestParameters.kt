/*
 * Request parameters for rewarded ads. It reuses the full-screen handling and swaps in the
 * rewarded placement check, whose BMError reports an unsuitable placement.
 */
package io.bidmachine.rewarded

import com.explorestack.protobuf.adcom.Placement
import io.bidmachine.AdPlacementConfig
import io.bidmachine.FullScreenAdRequestParameters
import io.bidmachine.utils.BMError
import io.bidmachine.utils.PlacementUtils

internal class RewardedRequestParameters(adPlacementConfig: AdPlacementConfig) :
    FullScreenAdRequestParameters(adPlacementConfig) {

    override fun checkPlacement(placement: Placement): BMError? {
        return PlacementUtils.checkRewardedPlacement(placement)
    }
}
