package com.meta.spatial.core

import android.os.Trace

/** Sections and counters in the system trace (android.os.Trace). */
object TraceUtils {
  /** Trace section names are cut to the platform's limit of 127 characters. */
  private const val MAX_SECTION_NAME_LENGTH = 127

  fun beginSection(name: String) {
    Trace.beginSection(name.take(MAX_SECTION_NAME_LENGTH))
  }

  fun endSection() {
    Trace.endSection()
  }

  fun setCounter(name: String, value: Long) {
    Trace.setCounter(name, value)
  }

  /** Runs [block] inside a section named [name]. */
  inline fun <T> traced(name: String, block: () -> T): T {
    beginSection(name)
    try {
      return block()
    } finally {
      endSection()
    }
  }
}
