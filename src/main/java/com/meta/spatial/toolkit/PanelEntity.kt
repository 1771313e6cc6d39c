package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity

/**
 * Creates an entity with a Panel of the given registration, the transform and the given
 * components. It gets no Grabbable unless one is given.
 */
fun Entity.Companion.createPanelEntity(
    registrationId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity = Entity.create(listOf(Panel(registrationId), transform) + components)
