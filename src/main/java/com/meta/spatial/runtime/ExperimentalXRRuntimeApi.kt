package com.meta.spatial.runtime

/** Marks XR runtime APIs, such as frame phase timing, that may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalXRRuntimeApi
