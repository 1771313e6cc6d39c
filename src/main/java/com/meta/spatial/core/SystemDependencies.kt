package com.meta.spatial.core

/**
 * Where a system runs relative to others: after every system in [after], before every system in
 * [before]. A dependency whose config is not required is skipped when its system is not registered.
 */
data class SystemDependencies(
    val after: MutableSet<SystemDependencyConfig> = mutableSetOf(),
    val before: MutableSet<SystemDependencyConfig> = mutableSetOf(),
) {
  /** Runs after [systems]. */
  constructor(systems: MutableSet<SystemDependencyConfig>) : this(systems, mutableSetOf())
}
