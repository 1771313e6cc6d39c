package com.meta.spatial.runtime

/** The state of the XR session, reported natively as [value]. */
enum class SessionState(val value: Int) {
  UNKNOWN(0),
  IDLE(1),
  READY(2),
  SYNCHRONIZED(3),
  VISIBLE(4),
  FOCUSED(5),
  STOPPING(6),
  LOSS_PENDING(7),
  EXITING(8),
  ;

  companion object {
    /** Any value that names no entry gives [UNKNOWN]. */
    fun fromValue(value: Int): SessionState = entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
