/*
 * Keeps emitting input sources per entity in insertion order, plus a mutable grabbing entity that
 * starts as null.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

internal data class GrabbedInputSummary(
    val emittingInputSources: LinkedHashMap<Entity, EmittingInputSource> = LinkedHashMap(),
    var grabbingSource: Entity? = null,
)
