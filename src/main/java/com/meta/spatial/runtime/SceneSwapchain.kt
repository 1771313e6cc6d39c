package com.meta.spatial.runtime

import com.meta.spatial.core.HoldsNativeHandle

/** A compositor swapchain, the image source of a compositor layer, by its native handle. */
@HoldsNativeHandle
class SceneSwapchain(val handle: Long)
