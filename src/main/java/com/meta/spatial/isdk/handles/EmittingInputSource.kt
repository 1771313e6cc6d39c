/*
 * Records an input source's hover position and whether it has degrabbed.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

internal data class EmittingInputSource(val hoverPosition: Vector3, val degrabbed: Boolean)
