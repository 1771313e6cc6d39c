package com.meta.spatial.core

/**
 * Marks an API that may still change. It is a plain marker, not an opt-in requirement: callers use
 * these members without opting in.
 */
annotation class SpatialSDKExperimentalAPI
