package com.meta.spatial.introspection

import java.util.TreeMap

/**
 * Registry of the Kotlin-side introspection nodes, by path. A path is registered once; a node is
 * read only when a snapshot is taken.
 */
public object IntrospectionRegistry {
  private val nodes = TreeMap<String, Node>()

  /**
   * Registers [node] under its path.
   *
   * @throws IllegalStateException when the path is already registered.
   */
  @Synchronized
  public fun register(node: Node): Handle {
    check(!nodes.containsKey(node.path)) { "Introspection path already registered: ${node.path}" }
    nodes[node.path] = node
    return Handle(node)
  }

  /** Removes [path] and every node below it. */
  @Synchronized
  public fun unregisterSubtree(path: String) {
    nodes.keys.removeAll { isUnder(it, path) }
  }

  /** Reads the current value of every node under [pathPrefix]. */
  @Synchronized
  public fun snapshot(pathPrefix: String): Map<String, Value> =
      nodes.filterKeys { isUnder(it, pathPrefix) }.mapValues { it.value.reader() }

  /** Metadata of every node under [pathPrefix], by path. */
  @Synchronized
  public fun list(pathPrefix: String): List<NodeMetadata> =
      nodes.filterKeys { isUnder(it, pathPrefix) }.values.map { it.toMetadata() }

  @Synchronized
  internal fun unregister(node: Node) {
    // Only the node this handle registered is removed, not a later one on the same path.
    if (nodes[node.path] === node) {
      nodes.remove(node.path)
    }
  }

  /** True when [path] is [prefix] itself or lies below it ("/" covers every path). */
  private fun isUnder(path: String, prefix: String): Boolean {
    val base = prefix.trimEnd('/')
    return path == base || path.startsWith("$base/")
  }
}

/** The registration of one node; close() unregisters it, and a second close() does nothing. */
public class Handle internal constructor(private val node: Node) {
  public fun close() {
    IntrospectionRegistry.unregister(node)
  }
}
