package com.meta.spatial.core

/** Registers [listener] for [eventName] on every entity [query] matches when it is created. */
public class QueryEventListenerManager<T : EventArgs>(
    public val query: Query,
    public val eventName: String,
    public val listener: (entity: Entity, args: T) -> Unit,
) {
  init {
    query.eval().forEach { it.registerEventListener(eventName, listener) }
  }
}
