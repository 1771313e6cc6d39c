package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * Configuration for a dependency on another system, and whether that dependency is required.
 */
data class SystemDependencyConfig(val clazz: KClass<out SystemBase>, val isRequired: Boolean = true)
