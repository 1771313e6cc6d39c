package com.meta.spatial.introspection

/** Where a node may be shown: only in debug builds, or also in production. */
public enum class Visibility {
  Debug,
  ProductionSafe,
}
