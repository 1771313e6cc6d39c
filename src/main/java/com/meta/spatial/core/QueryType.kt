package com.meta.spatial.core

/** Kind of program a query's root node holds. */
public enum class QueryType(public val encoding: Int) {
  DSL(1);

  public companion object {
    public fun fromInt(encoding: Int): QueryType =
        entries.firstOrNull { it.encoding == encoding }
            ?: throw IllegalArgumentException("Unknown query type $encoding")
  }
}
