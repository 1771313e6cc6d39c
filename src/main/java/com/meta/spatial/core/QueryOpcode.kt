package com.meta.spatial.core

/**
 * Opcodes of a query program. Each term is [opcode, count, args...]: HAS and CHANGED take
 * component type ids; CHANGED_SINCE takes component type ids then a version as two ints (low,
 * high); HAS_CHANGED_SINCE takes just a version; CHILDREN_OF takes an entity attribute id then an
 * entity id as two ints (low, high); AND and OR take `count` terms that follow them.
 */
public enum class QueryOpcode(public val encoding: Int) {
  HAS(1),
  CHANGED(2),
  CHANGED_SINCE(3),
  CHILDREN_OF(4),
  HAS_CHANGED_SINCE(5),
  AND(6),
  OR(7);

  public companion object {
    public fun fromInt(encoding: Int): QueryOpcode? = entries.firstOrNull { it.encoding == encoding }
  }
}
