package com.meta.spatial.introspection

/** A value read from an introspection node. */
public sealed class Value {
  public data class LongValue(val value: Long) : Value() {
    override fun toString(): String = value.toString()
  }
}
