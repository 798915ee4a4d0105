/*
 * Callback that can be written as a lambda and receives a tracked object and event type, plus
 * optional info, ad type, error and event data.
 */
package io.bidmachine.tracking

import io.bidmachine.AdsType
import io.bidmachine.TrackEventType
import io.bidmachine.utils.BMError

fun interface TrackingListener {

    fun onTrackEvent(
        trackingObject: TrackingObject,
        trackEventType: TrackEventType,
        trackEventInfo: RandomUtils?,
        adsType: AdsType?,
        bmError: BMError?,
        eventData: TrackingEventData?
    )
}
