package com.meta.spatial.core

import kotlin.reflect.KClass

/** Data class representing information about system dependencies that need to be added. */
data class SystemDependenciesToAddInfo(
    val systemGraph: Map<KClass<out SystemBase>, Set<SystemDependencyConfig>>,
    val clazz: KClass<out SystemBase>,
    val dependencySet: Set<SystemDependencyConfig>,
)
