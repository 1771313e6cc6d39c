package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * Reusable instances of one component class, kept per [DataModel]. [borrow] hands out an instance
 * to read an entity's data into; [ComponentBase.recycle] gives it back. An instance recycled for
 * an entity is handed out again for that entity first, so an unchanged component need not be
 * read again.
 */
public class ComponentPool<T : ComponentBase>(clazz: KClass<T>) {
  @Suppress("UNCHECKED_CAST")
  private val createInstance: () -> T =
      (clazz.java.getDeclaredField("Companion").get(null) as ComponentCompanion)
          .createDefaultInstance as () -> T

  private val recycledByEntity = HashMap<Long, T>()
  private val free = ArrayList<T>()

  /**
   * An instance for the entity [entID]. The Boolean is true when the instance still holds that
   * entity's data from its last read or write, unchanged since, so the read may be skipped.
   */
  public fun borrow(entID: Long): Pair<T, Boolean> {
    val cached = recycledByEntity.remove(entID)
    val component = cached ?: free.removeLastOrNull() ?: createInstance()
    component.recycled = false
    component.setPool(this, entID)
    val reusable =
        cached != null &&
            component.cachable &&
            !component.hasAttributeChanges() &&
            component.creationCount == getDM_Stats_Reset_Count()
    return Pair(component, reusable)
  }

  /** Takes [component] back; it is handed out first for [entID]. */
  public fun recycle(component: ComponentBase, entID: Long) {
    if (component.recycled) return
    component.recycled = true
    @Suppress("UNCHECKED_CAST")
    recycledByEntity.put(entID, component as T)?.let { free.add(it) }
  }

  /** Forgets the instance kept for [entID]; it may then serve any entity. */
  public fun clearEnt(entID: Long) {
    recycledByEntity.remove(entID)?.let { free.add(it) }
  }
}

/** Receives each component that Entity.getComponent and tryGetComponent hand out. */
public fun interface ComponentRecyler {
  public fun recycle(component: ComponentBase)
}
