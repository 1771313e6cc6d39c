package com.meta.spatial.introspection

/** The metadata associated with an introspectable node. */
public data class NodeMetadata(
    val path: String,
    val type: NodeType,
    val visibility: Visibility,
    val description: String,
    val unit: String?,
)
