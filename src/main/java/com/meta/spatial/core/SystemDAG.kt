package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * The registered systems and the order they run in. Within each priority group, a system runs
 * after the systems its dependencies name in `after` and before those in `before`; otherwise
 * systems keep their registration order. Dependencies between different groups are already met by
 * the group order. The early and late lists the SystemManager runs on its own are only searched.
 */
class SystemDAG {
  private val systems = LinkedHashMap<KClass<out SystemBase>, SystemBase>()
  private val groups = HashMap<KClass<out SystemBase>, PriorityGroup>()
  private var earlySystems: List<SystemBase> = listOf()
  private var lateSystems: List<SystemBase> = listOf()

  /** Adds [system]; one system of a class can be registered. */
  fun addSystem(system: SystemBase, group: PriorityGroup = PriorityGroup.DEFAULT) {
    check(!systems.containsKey(system::class)) {
      "A system of class ${system::class.simpleName} is already registered."
    }
    systems[system::class] = system
    groups[system::class] = group
  }

  /** Removes the system of class [clazz]; false when none is registered. */
  fun <T : SystemBase> removeSystem(clazz: KClass<T>): Boolean {
    groups.remove(clazz)
    return systems.remove(clazz) != null
  }

  fun setEarlySystems(earlySystems: List<SystemBase>) {
    this.earlySystems = earlySystems
  }

  fun setLateSystems(lateSystems: List<SystemBase>) {
    this.lateSystems = lateSystems
  }

  /** The system of class [clazz] (or of a subclass), among all the systems; null if none. */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    val found = systems[clazz] ?: allSystems().firstOrNull { clazz.isInstance(it) }
    @Suppress("UNCHECKED_CAST")
    return found as T?
  }

  fun <T : SystemBase> findSystem(clazz: KClass<T>): T =
      tryFindSystem(clazz) ?: throw RuntimeException("System ${clazz.simpleName} is not registered.")

  /** Registered systems that have a lateExecute, in the order they joined. */
  fun getUnorderedLateExecuteSystems(): List<SystemBaseWithLateExecute> =
      allSystems().filterIsInstance<SystemBaseWithLateExecute>()

  /**
   * The registered systems in run order: the EARLY group, then DEFAULT, then LATE, each sorted by
   * its dependencies.
   *
   * @throws IllegalStateException when the dependencies within a group form a cycle.
   */
  fun topologicalSortWithCycleDetection(): List<SystemBase> {
    val dependencies = systems.values.associateWith { it.getDependencies() }
    val sorted = mutableListOf<SystemBase>()
    for (group in PriorityGroup.entries) {
      val members = systems.values.filter { groups[it::class] == group }
      sorted += sortGroup(members, dependencies)
    }
    return sorted
  }

  private fun sortGroup(
      members: List<SystemBase>,
      dependencies: Map<SystemBase, SystemDependencies?>,
  ): List<SystemBase> {
    // runsBefore[a] holds the systems that must run after a.
    val runsBefore = members.associateWith { mutableSetOf<SystemBase>() }
    for (system in members) {
      val deps = dependencies[system] ?: continue
      for (config in deps.after) {
        resolve(system, config, members)?.let { runsBefore.getValue(it).add(system) }
      }
      for (config in deps.before) {
        resolve(system, config, members)?.let { runsBefore.getValue(system).add(it) }
      }
    }
    val waitingOn = members.associateWithTo(HashMap()) { 0 }
    for (successors in runsBefore.values) {
      for (successor in successors) waitingOn[successor] = waitingOn.getValue(successor) + 1
    }
    // Kahn's algorithm, always taking the earliest registered system that is ready.
    val sorted = mutableListOf<SystemBase>()
    val remaining = members.toMutableList()
    while (remaining.isNotEmpty()) {
      val next = remaining.firstOrNull { waitingOn.getValue(it) == 0 }
          ?: throw IllegalStateException("System dependencies form a cycle: ${describeCycle(remaining, runsBefore)}")
      remaining.remove(next)
      sorted += next
      for (successor in runsBefore.getValue(next)) waitingOn[successor] = waitingOn.getValue(successor) - 1
    }
    return sorted
  }

  /**
   * The system in [members] that [config] names, or null when there is no edge to add: the system
   * belongs to another group or list, or is not registered (a warning when the config requires it).
   */
  private fun resolve(
      system: SystemBase,
      config: SystemDependencyConfig,
      members: List<SystemBase>,
  ): SystemBase? {
    members.firstOrNull { config.clazz.isInstance(it) }?.let { return if (it === system) null else it }
    if (config.isRequired && allSystems().none { config.clazz.isInstance(it) }) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            SpatialLogger.Category.SYSTEM,
            "SPATIAL",
            "Required system dependency is not registered",
            mapOf("system" to system::class.simpleName, "dependency" to config.clazz.simpleName),
        )
      }
    }
    return null
  }

  /** Names one cycle among [remaining], whose systems all wait on another one of them. */
  private fun describeCycle(
      remaining: List<SystemBase>,
      runsBefore: Map<SystemBase, Set<SystemBase>>,
  ): String {
    // Walking backwards from any waiting system along its predecessors must revisit one.
    val path = mutableListOf(remaining.first())
    while (true) {
      val current = path.last()
      val predecessor = remaining.first { current in runsBefore.getValue(it) }
      val seen = path.indexOf(predecessor)
      if (seen >= 0) {
        val cycle = path.subList(seen, path.size).reversed()
        return (cycle + cycle.first()).joinToString(" -> ") { it::class.simpleName ?: it.toString() }
      }
      path += predecessor
    }
  }

  private fun allSystems(): List<SystemBase> = earlySystems + systems.values + lateSystems
}
