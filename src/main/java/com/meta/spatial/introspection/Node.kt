package com.meta.spatial.introspection

/** Internal struct used to define an introspection node. */
public data class Node(
    val path: String,
    val type: NodeType,
    val visibility: Visibility = Visibility.Debug,
    val description: String,
    val reader: () -> Value,
    val unit: String? = null,
) {
    /** The same node with the reader named `read` and the unit `units`. */
    public constructor(
        path: String, type: NodeType, visibility: Visibility = Visibility.Debug, description: String,
        units: String? = null, read: () -> Value,
    ) : this(path, type, visibility, description, read, units)

    /** Converts this node to a public-facing metadata object. */
    public fun toMetadata(): NodeMetadata {
      // The reader lambda is left out, so metadata holds only descriptive fields and cannot read
      // the current value.
      return NodeMetadata(path, type, visibility, description, unit)
    }
}

/** A node whose values are of type [T], read by [valueProvider]. */
public fun <T> Node(
    path: String, type: NodeType, visibility: Visibility = Visibility.Debug, description: String,
    unit: String? = null, valueProvider: () -> Value,
): Node = Node(path, type, visibility, description, valueProvider, unit)
