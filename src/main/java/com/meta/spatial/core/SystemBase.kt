/*
 * Base for systems run by a SystemManager. Attaching a manager registers an introspection counter
 * that reads executeCount, incrementExecuteCount advances it, and destroy removes the registry
 * subtree. Equality and hashing go by concrete class, so any two instances of one class compare as
 * the same system.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene

abstract class SystemBase {
  /**
   * Volatile makes each write visible to other threads, such as the introspection value lambda
   * reading the count.
   */
  @Volatile
  var executeCount: Long = 0
    private set

  /**
   * Non-null only while this instance owns a registered node, and destroy uses it to decide
   * whether to unregister.
   */
  private var executeCountHandle: Handle? = null

  lateinit var systemManager: SystemManager
  val systemName: String by lazy { javaClass.simpleName }

  private val introspectionClassName: String =
      this::class.simpleName ?: this::class.qualifiedName ?: this::class.toString()
  /**
   * A class FooSystem gives /aether/systems/FooSystem, so classes with the same simple name in
   * different packages share a path.
   */
  private val introspectionSubtreePath: String = "/aether/systems/$introspectionClassName"

  internal fun incrementExecuteCount() {
    executeCount++
  }

  internal fun getSystemName(): String = systemName

  open fun destroy() {
    // Does nothing unless this instance's own registration succeeded.
    executeCountHandle?.let { handle ->
      IntrospectionRegistry.unregisterSubtree(introspectionSubtreePath)
      handle.close()
      executeCountHandle = null
    }
  }

  open fun getDependencies(): SystemDependencies? {
    return null
  }

  override fun equals(other: Any?): Boolean {
    // Returns false only when the objects are distinct and of different classes.
    if (this !== other && this::class != other?.javaClass?.kotlin) {
      return false
    }
    return true
  }

  /**
   * The hash comes from the class alone, to agree with equals.
   */
  override fun hashCode(): Int = this::class.hashCode()

  val scene: Scene
    get() = systemManager.scene

  /** The registered system of type [T]; throws when there is none. */
  inline fun <reified T : SystemBase> getSystem(): T = systemManager.findSystem(T::class)

  fun associateSystemManager(systemManager: SystemManager) {
    // A second call throws, so each system belongs to one manager and registers introspection at
    // most once.
    if (this::systemManager.isInitialized) {
      throw RuntimeException("${this::class.simpleName} is already part of a system manager.")
    }
    this.systemManager = systemManager
    registerIntrospection()
  }

  private fun registerIntrospection() {
    try {
      val node =
          Node(
              "$introspectionSubtreePath/execute_count",
              NodeType.Counter,
              Visibility.ProductionSafe,
              "System execute() invocations",
              { Value.LongValue(executeCount) },
              "count",
          )
      executeCountHandle = IntrospectionRegistry.register(node)
    } catch (ex: IllegalStateException) {
      // Duplicate registration: another system with the same class name already registered this
      // path. Log and skip.
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            SpatialLogger.Category.SYSTEM,
            "SPATIAL",
            "Introspection node already registered; skipping",
            mapOf(
                "path" to "$introspectionSubtreePath/execute_count",
                "reason" to (ex.message ?: "duplicate path"),
            ),
        )
      }
      // Stays null so that destroy leaves alone the subtree owned by the system that registered it
      // first.
      executeCountHandle = null
    }
  }

  // Delete an entity from the system, does not need to be overwritten;
  open fun delete(entity: Entity) {
    // no-op
  }

  abstract fun execute()
}
