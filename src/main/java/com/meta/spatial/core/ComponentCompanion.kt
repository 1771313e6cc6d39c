package com.meta.spatial.core

/**
 * Describes a component type: its id, its attributes (keys, storage types, names, slot indices)
 * and how to make a default instance. Each component's companion object implements it.
 */
public interface ComponentCompanion {
  public val id: Int

  public val createDefaultInstance: () -> ComponentBase

  /** Attribute counts by storage group: ints, longs, floats, others. */
  public fun attributeTypeCounts(): IntArray

  public fun attributeKeys(): IntArray

  /** [AttributePrimitive] ordinals, in slot order. */
  public fun attributeTypes(): IntArray

  public fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>>

  public fun attributeNames(): Array<String>

  public fun enumClassesMap(): Map<Int, Class<out Enum<*>>>

  public fun keyStringToKeyIntMap(keyString: String): Int?

  public fun attributeCount(): Int

  /** Slot index of the attribute with this key, or -1. */
  public fun keyToIndex(key: Int): Int

  /** Type ids of components that count as changed whenever this one is written. */
  public fun dependents(): Array<Int> = arrayOf()
}
