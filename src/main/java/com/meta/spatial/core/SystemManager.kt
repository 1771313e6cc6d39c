package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene
import kotlin.reflect.KClass

/**
 * Manages the execution of multiple systems.  Systems are executed once per frame, and are executed in an order based on
 * DAG dependencies.  When a system is registered or removed, the order is re-sorted on the next [execute] or
 * [sortSystems] call.
 */
class SystemManager {
  /**
   * Read directly by execute(), so setEarlySystems must run before the first frame or execute()
   * throws UninitializedPropertyAccessException; destroy() reads it through earlySystems()
   * instead.
   */
  private lateinit var spatialEarlySystems: List<SystemBase>
  /**
   * Same as spatialEarlySystems: setLateSystems must run before the first execute().
   */
  private lateinit var spatialLateSystems: List<SystemBase>
  private val systemDAG = SystemDAG()
  private var systems: List<SystemBase> = listOf()
  private val removedSystems: MutableList<SystemBase> = mutableListOf()
  private var unorderedSystems: List<SystemBaseWithLateExecute> = listOf()
  private var systemsNeedSorting = true

  // Registration fails with IllegalStateException when introspection is unavailable; the handle is then null.
  private val registeredCountHandle: Handle? =
      try {
        IntrospectionRegistry.register(
            Node<Long>(
                path = "/aether/systems/_meta/registered_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Number of registered systems",
                valueProvider = { Value.LongValue(systems.size.toLong()) },
                unit = "count",
            ))
      } catch (e: IllegalStateException) {
        null
      }

  /**
   * Register a system with the manager.
   *
   * @param system System to include in management.
   */
  fun registerSystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system)
    systemsNeedSorting = true
  }

  /** Register a system in the early priority group. */
  fun registerEarlySystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.EARLY)
    systemsNeedSorting = true
  }

  /** Register a system in the late priority group. */
  fun registerLateSystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.LATE)
    systemsNeedSorting = true
  }

  /**
   * Remove a system from the manager.
   *
   * @param T type of system to remove
   * @param clazz class object of system to remove
   */
  fun <T : SystemBase> unregisterSystem(clazz: KClass<T>) {
    // Looked up before removal because the instance can no longer be found once it leaves the DAG.
    val wasSystem = systemDAG.tryFindSystem(clazz)
    if (systemDAG.removeSystem(clazz)) {
      systemsNeedSorting = true
      if (wasSystem != null) {
        // Kept so destroy() still calls destroy() on systems unregistered earlier.
        removedSystems.add(wasSystem)
      }
    }
  }

  /**
   * Find a specific system.
   *
   * @param T type of system to find
   * @param clazz class object of system to find
   * @return system. Return null if not found.
   */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? = systemDAG.tryFindSystem(clazz)

  /**
   * Find a specific system.
   *
   * @param T type of system to find
   * @param clazz class object of system to find
   * @return system. Throw error if not found.
   */
  fun <T : SystemBase> findSystem(clazz: KClass<T>): T = systemDAG.findSystem(clazz)

  /**
   * Find a specific system.
   *
   * @param T type of system to find
   * @return system. Return null if not found.
   */
  inline fun <reified T : SystemBase> tryFindSystem(): T? = tryFindSystem(T::class)

  /**
   * Find a specific system.
   *
   * @param T type of system to find
   * @return system. Throw error if not found.
   */
  @Suppress("INLINE_FROM_HIGHER_PLATFORM")
  inline fun <reified T : SystemBase> findSystem(): T = findSystem(T::class)

  /**
   * Remove a system from the manager.
   *
   * @param T type of system to remove
   */
  inline fun <reified T : SystemBase> unregisterSystem() = unregisterSystem(T::class)

  /** Re-sort the system list based on DAG dependencies if systems have changed since the last sort. */
  fun sortSystems() {
    if (systemsNeedSorting) {
      TraceUtils.beginSection("sortSystems")
      try {
        systems = systemDAG.topologicalSortWithCycleDetection()
        unorderedSystems = systemDAG.getUnorderedLateExecuteSystems()
        // Cleared only after both lists are rebuilt; if the sort throws, the flag stays set and
        // the next call retries.
        systemsNeedSorting = false
      } finally {
        TraceUtils.endSection()
      }
    }
  }

  /** Execute all systems managed by this manager. Resorts systems if needed. */
  fun execute() {
    CpuProfiler.beginFrame()
    TraceUtils.beginSection("SystemManager execute")
    try {
      // Sorting inside the frame means systems registered or removed since the last frame take
      // effect here.
      sortSystems()
      CpuProfiler.markPhase("EarlySystems")
      TraceUtils.beginSection("Early Systems (Spatial SDK specific)")
      try {
        for (system in spatialEarlySystems) {
          TraceUtils.beginSection(system.systemName)
          try {
            // Counted before execute(), so a frame whose execute() throws is still counted.
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
      CpuProfiler.markPhase("Systems")
      TraceUtils.beginSection("Systems execute")
      try {
        for (system in systems) {
          TraceUtils.beginSection(system.systemName)
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
      // This phase calls lateExecute() only and does not bump the execute count; it runs after all
      // ordered systems and before the late group.
      CpuProfiler.markPhase("LateExecute")
      TraceUtils.beginSection("Systems lateExecute")
      try {
        for (system in unorderedSystems) {
          TraceUtils.beginSection(system.systemName)
          try {
            system.lateExecute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
      CpuProfiler.markPhase("LateSystems")
      TraceUtils.beginSection("Late Systems (Spatial SDK specific)")
      try {
        for (system in spatialLateSystems) {
          TraceUtils.beginSection(system.systemName)
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
    } finally {
      TraceUtils.endSection()
      CpuProfiler.endFrame()
    }
  }

  /**
   * Delete an entity from every system.
   *
   * @param ent Entity to delete from all systems
   */
  fun delete(ent: Entity) {
    // Uses the list from the last sort; the early and late groups and systems registered since
    // then are not notified.
    for (system in systems) {
      system.delete(ent)
    }
  }

  /** Destroy the system manager and all systems it manages. */
  fun destroy() {
    registeredCountHandle?.close()
    // Sorting first makes systems registered but never executed part of the list being destroyed.
    sortSystems()
    for (system in earlySystems() + systems + lateSystems() + removedSystems) {
      // Checked first so the message map is built only when INFO logging is enabled.
      if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
          SpatialLogger.Level.INFO,
          SpatialLogger.Category.SYSTEM,
          "SPATIAL",
          "Destroying system",
          mapOf("systemName" to system.systemName, "systemClass" to system::class.simpleName),
        )
      }
      system.destroy()
    }
    // Cleared so a second destroy() does not destroy the unregistered systems again.
    removedSystems.clear()
  }

  /**
   * Returns an empty list when setEarlySystems was never called, so destroy() works without it.
   */
  private fun earlySystems(): List<SystemBase> =
      if (this::spatialEarlySystems.isInitialized) spatialEarlySystems else listOf()

  private fun lateSystems(): List<SystemBase> =
      if (this::spatialLateSystems.isInitialized) spatialLateSystems else listOf()

  /**
   * Replaces any previous early group and forces a re-sort on the next execute.
   */
  fun setEarlySystems(earlySystems: List<SystemBase>) {
    systemDAG.setEarlySystems(earlySystems)
    for (system in earlySystems) {
      system.associateSystemManager(this)
    }
    spatialEarlySystems = earlySystems
    systemsNeedSorting = true
  }

  fun setLateSystems(lateSystems: List<SystemBase>) {
    systemDAG.setLateSystems(lateSystems)
    for (system in lateSystems) {
      system.associateSystemManager(this)
    }
    spatialLateSystems = lateSystems
    systemsNeedSorting = true
  }

  fun associateScene(scene: Scene) {
    // A manager can be tied to one scene only; a second call throws.
    if (this::scene.isInitialized) {
      throw RuntimeException("${this::class.simpleName} is already part of a scene.")
    }
    this.scene = scene
  }

  lateinit var scene: Scene
    private set
}
