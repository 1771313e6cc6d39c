package com.meta.spatial.introspection

import org.json.JSONObject

/** Formats introspection snapshots and metadata for dumpsys output, sorted by path. */
public object DumpFormatter {
  /** One line a node: "path = value unit (type, visibility)". */
  public fun formatText(snapshot: Map<String, Value>, metadata: List<NodeMetadata>): String {
    val byPath = metadata.associateBy { it.path }
    return snapshot.keys.sorted().joinToString("\n") { path ->
      val meta = byPath[path]
      val unit = meta?.unit?.let { " $it" } ?: ""
      val kind = meta?.let { " (${it.type}, ${it.visibility})" } ?: ""
      "$path = ${snapshot.getValue(path)}$unit$kind"
    }
  }

  /** A JSON object keyed by path, each with its value and the metadata that is known. */
  public fun formatJson(snapshot: Map<String, Value>, metadata: List<NodeMetadata>): String {
    val byPath = metadata.associateBy { it.path }
    val root = JSONObject()
    for (path in snapshot.keys.sorted()) {
      val node = JSONObject()
      when (val value = snapshot.getValue(path)) {
        is Value.LongValue -> node.put("value", value.value)
      }
      byPath[path]?.let { meta ->
        node.put("type", meta.type.name)
        node.put("visibility", meta.visibility.name)
        node.put("description", meta.description)
        meta.unit?.let { node.put("unit", it) }
      }
      root.put(path, node)
    }
    return root.toString(2)
  }

  /** One line a node: "path [type, visibility, unit] description". */
  public fun formatListing(metadata: List<NodeMetadata>): String =
      metadata.sortedBy { it.path }.joinToString("\n") { meta ->
        val unit = meta.unit?.let { ", $it" } ?: ""
        "${meta.path} [${meta.type}, ${meta.visibility}$unit] ${meta.description}"
      }
}
