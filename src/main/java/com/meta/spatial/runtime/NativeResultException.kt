/*
 * Exception holding an integer error code; toString shows the code's mapped name, or the bare
 * number when the map lacks it.
 */
package com.meta.spatial.runtime

public class NativeResultException(public val errorCode: Int) : Exception() {
  override fun toString(): String {
    return "NativeResultException: " + (getErrorCodeMap()[errorCode] ?: errorCode)
  }
}
