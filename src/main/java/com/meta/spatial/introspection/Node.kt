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

    /** Converts this node to a public-facing metadata object. */
    public fun toMetadata(): NodeMetadata {
      // The reader lambda is left out, so metadata holds only descriptive fields and cannot read
      // the current value.
      return NodeMetadata(path, type, visibility, description, unit)
    }
}
