package com.meta.spatial.introspection

/** How a node's value behaves: a counter only grows, a gauge goes up and down. */
public enum class NodeType {
  Counter,
  Gauge,
}
