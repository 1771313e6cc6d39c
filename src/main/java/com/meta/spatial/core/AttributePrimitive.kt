package com.meta.spatial.core

/**
 * How an attribute is stored. Companions list these by ordinal in attributeTypes(); booleans and
 * enums are stored as [INT].
 */
public enum class AttributePrimitive {
  INT,
  LONG,
  FLOAT,
  STRING,
  URI,
  ENTITY,
  POSE,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  MAP;

  public companion object {
    /** The primitive with this ordinal, or null when there is none. */
    public fun fromIndex(index: Int): AttributePrimitive? = entries.getOrNull(index)
  }
}
