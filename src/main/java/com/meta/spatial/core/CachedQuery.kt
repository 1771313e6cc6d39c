package com.meta.spatial.core

/** A query built once and evaluated on each [get], until [dispose]. */
public class CachedQuery private constructor(private var builtQuery: BuiltQuery?) {
  public fun get(): Sequence<Entity> = builtQuery?.let { Query.eval(it) } ?: emptySequence()

  public fun dispose() {
    builtQuery = null
  }

  public companion object {
    public fun create(init: Query.Companion.() -> Query): CachedQuery =
        CachedQuery(Query.init().build())
  }
}
