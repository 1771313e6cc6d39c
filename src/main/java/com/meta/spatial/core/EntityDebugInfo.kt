package com.meta.spatial.core

/** Switches for the extra debug text an [Entity] carries and prints. */
public object EntityDebugInfo {
  /** When set, each new Entity records when and where it was created. */
  @Volatile public var captureCreationCallstack: Boolean = false

  /** When set, Entity.toString appends a dump of every component the entity holds. */
  @Volatile public var includeComponentsInToString: Boolean = false

  public fun captureDebugInfoIfEnabled(): EntityCreationDebugInfo? =
      if (captureCreationCallstack) {
        EntityCreationDebugInfo(System.nanoTime(), Throwable().stackTraceToString())
      } else {
        null
      }
}

/** When an [Entity] object was created, and the call stack that created it. */
public class EntityCreationDebugInfo(
    public val creationTimeNanos: Long,
    public val callstack: String?,
) {
  public fun formatTimeAlive(): String =
      "${(System.nanoTime() - creationTimeNanos) / 1_000_000} ms"
}
