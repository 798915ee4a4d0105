/*
 * Collects the data for one tracking event through chained setters that each return the same
 * instance. Network name, price and the billable flag are stored as plain fields. Key-value
 * parameters build up in a protobuf Struct builder that is created on first use. SDK-internal code
 * reads them back through buildParams, or replaces them all at once with setCustomParams.
 */
package io.bidmachine.tracking

import com.explorestack.protobuf.Struct
import com.explorestack.protobuf.Value
import io.bidmachine.utils.PlacementUtils

class TrackingEventData {

    private var paramsBuilder: Struct.Builder? = null
    var networkName: String? = null
        private set
    var price: Double? = null
        private set
    var isBillable = false
        private set

    fun putString(key: String, value: String): TrackingEventData {
        getParamsBuilder().putFields(key, PlacementUtils.stringToValue(value))
        return this
    }

    fun putValue(key: String, value: Any?): TrackingEventData {
        val builder = getParamsBuilder()
        // Values that PlacementUtils cannot convert are skipped, but the builder has already been
        // created, so buildParams then returns an empty Struct rather than null.
        val protoValue: Value? = PlacementUtils.toValue(value)
        if (protoValue != null) builder.putFields(key, protoValue)
        return this
    }

    fun putCustomParams(customParams: Map<String, Any?>?): TrackingEventData {
        val builder = getParamsBuilder()
        if (customParams != null) {
            for ((key, value) in customParams) {
                val protoValue = PlacementUtils.toValue(value)
                if (protoValue != null) builder.putFields(key, protoValue)
            }
        }
        return this
    }

    fun setNetworkName(networkName: String?): TrackingEventData {
        this.networkName = networkName
        return this
    }

    fun setPrice(price: Double?): TrackingEventData {
        this.price = price
        return this
    }

    fun setBillable(isBillable: Boolean): TrackingEventData {
        this.isBillable = isBillable
        return this
    }

    private fun getParamsBuilder() = paramsBuilder ?: Struct.newBuilder().also { paramsBuilder = it }

    /**
     * Returns null while no builder exists, for example on a fresh instance.
     */
    internal fun buildParams(): Struct? =
        paramsBuilder?.build()

    /**
     * Replaces the builder wholesale, dropping every key added earlier through the put methods.
     */
    internal fun setCustomParams(customParams: Map<String, Any?>?): TrackingEventData {
        paramsBuilder = PlacementUtils.toStructBuilder(customParams)
        return this
    }
}
