package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Result of processing grabbed input.
 */
internal data class InputResult(
    val interactionState: HandleInteractionState,
    val highlightPos: Vector3?,
    val focusedInputSource: Entity?,
)
