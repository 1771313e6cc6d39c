package com.meta.spatial.introspection

/**
 * The native engine's introspection nodes. The natives return encoded entries, fields separated by
 * tabs: a value is "path<TAB>value" (a long), metadata is
 * "path<TAB>type<TAB>visibility<TAB>description<TAB>unit" with an empty unit for none.
 */
public object NativeIntrospectionRegistry {
  @JvmStatic public external fun nativeSnapshot(pathPrefix: String): Array<String>

  @JvmStatic public external fun nativeList(pathPrefix: String): Array<String>

  /** Decodes a snapshot entry; null when it is malformed. */
  public fun decodeValue(encoded: String): Pair<String, Value>? {
    val fields = encoded.split('\t')
    if (fields.size != 2) return null
    val value = fields[1].toLongOrNull() ?: return null
    return fields[0] to Value.LongValue(value)
  }

  /** Decodes a list entry; null when it is malformed. */
  public fun decodeMetadata(encoded: String): NodeMetadata? {
    val fields = encoded.split('\t')
    if (fields.size != 5) return null
    val type = NodeType.entries.firstOrNull { it.name == fields[1] } ?: return null
    val visibility = Visibility.entries.firstOrNull { it.name == fields[2] } ?: return null
    return NodeMetadata(fields[0], type, visibility, fields[3], fields[4].ifEmpty { null })
  }
}
