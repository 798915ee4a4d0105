/*
 * Request parameters for interstitial ads, whose placement check passes the placement to
 * PlacementUtils.validatePlacement and returns whatever BMError it yields.
 */
package io.bidmachine.interstitial

import com.explorestack.protobuf.adcom.Placement
import io.bidmachine.AdPlacementConfig
import io.bidmachine.FullScreenAdRequestParameters
import io.bidmachine.utils.BMError
import io.bidmachine.utils.PlacementUtils

class InterstitialAdRequestParameters(adPlacementConfig: AdPlacementConfig): FullScreenAdRequestParameters(adPlacementConfig) {
    override fun checkPlacement(placement: Placement): BMError? {
        return PlacementUtils.validatePlacement(placement)
    }
}
