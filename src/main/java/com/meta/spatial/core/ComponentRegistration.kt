package com.meta.spatial.core

/** A component type that a feature registers with the ComponentManager, by its companion. */
data class ComponentRegistration(val companion: ComponentCompanion)
