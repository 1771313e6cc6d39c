package com.meta.spatial.runtime

/** The graphics runtime the engine runs on, reported natively as [value]. */
enum class GraphicsRuntimeName(val value: Int) {
  UNKNOWN(0),
  MHE(1),
  ;

  companion object {
    /** Any value that names no entry gives [UNKNOWN]. */
    fun fromValue(value: Int): GraphicsRuntimeName =
        entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
