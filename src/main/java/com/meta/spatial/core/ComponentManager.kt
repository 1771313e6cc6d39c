package com.meta.spatial.core

import kotlin.reflect.KClass

/** The component types known to the app: each class with its type id, name and companion. */
public class ComponentManager {
  public class ComponentInfo(
      public val typeID: Int,
      public val name: String,
      public val companion: ComponentCompanion,
  )

  private val registered = LinkedHashMap<KClass<out ComponentBase>, ComponentInfo>()
  private val classesByTypeID = HashMap<Int, KClass<out ComponentBase>>()

  /** Every registered component class, in registration order. */
  public val components: Map<KClass<out ComponentBase>, ComponentInfo>
    get() = registered

  /** Registers the component type [companion] describes; registering it again does nothing. */
  public fun registerComponent(companion: ComponentCompanion) {
    val clazz = companion.createDefaultInstance()::class
    if (registered.containsKey(clazz)) return
    registered[clazz] = ComponentInfo(companion.id, clazz.simpleName ?: clazz.java.name, companion)
    classesByTypeID[companion.id] = clazz
  }

  public fun getComponentInfo(clazz: KClass<*>): ComponentInfo? = registered[clazz]

  public fun getClassByTypeID(typeID: Int): KClass<out ComponentBase>? = classesByTypeID[typeID]

  /** The type id of a registered component class; throws for a class never registered. */
  public fun typeID(clazz: KClass<*>): Int =
      registered[clazz]?.typeID
          ?: throw RuntimeException("Component ${clazz.java.name} is not registered")

  public inline fun <reified T : ComponentBase> typeID(): Int = typeID(T::class)

  /** Throws unless [clazz] is a registered component class. */
  public fun assertComponent(clazz: KClass<*>) {
    typeID(clazz)
  }
}
