package com.meta.spatial.core

/** Marks an API that exists for the SDK's own tests. */
annotation class SpatialSDKInternalTestingAPI
