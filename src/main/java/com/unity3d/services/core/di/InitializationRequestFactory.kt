/*
 * Builds an AndroidGetInitializationRequest on demand, resolving its payload builder and
 * universal-request wrapper from a shared ServicesRegistry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidGetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequestPayload
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

/**
 * Implementing a no-argument function type lets this stand in as a factory lambda; each invoke
 * constructs a fresh request object, though the dependencies come from whatever the registry
 * returns.
 */
internal class InitializationRequestFactory(
    private val registry: ServicesRegistry
) : () -> GetInitializationRequest {

    // Both dependencies are looked up under the default (empty) service name
    override fun invoke(): GetInitializationRequest =
        AndroidGetInitializationRequest(
            registry.resolveService(ServiceKey("", GetInitializationRequestPayload::class)),
            registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class))
        )
}
