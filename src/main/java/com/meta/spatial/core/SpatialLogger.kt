package com.meta.spatial.core

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Structured logging over android.util.Log: a message with fields, under a category and a scope.
 * The scope name is the log tag.
 */
object SpatialLogger {
  enum class Level(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
  }

  enum class Category {
    ECS,
    LIFECYCLE,
    PANEL,
    SYSTEM,
  }

  /** A category and scope name bound together, for a class that always logs under them. */
  class ScopedLogger(val category: Category, val scopeName: String)

  /** Messages below this level are dropped. */
  private val minimumLevel = Level.INFO

  private const val EXEC_SCOPE = "SpatialExec"

  /** Start times of the named executions between execStart and execFinish. */
  private val execStarts = ConcurrentHashMap<String, Long>()

  fun scoped(category: Category, scopeName: String): ScopedLogger = ScopedLogger(category, scopeName)

  fun isLoggable(level: Level, category: Category): Boolean = level >= minimumLevel

  fun log(
      level: Level,
      category: Category,
      scopeName: String,
      message: String,
      fields: Map<String, Any?>,
  ) {
    if (!isLoggable(level, category)) return
    val text =
        if (fields.isEmpty()) "[$category] $message"
        else "[$category] $message " + fields.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }
    Log.println(level.priority, scopeName, text)
  }

  /** Marks the start of the named execution (for example ACTIVITY_CREATE). */
  fun execStart(name: String, fields: Map<String, Any?>) {
    execStarts[name] = SystemClock.elapsedRealtime()
    log(Level.INFO, Category.LIFECYCLE, EXEC_SCOPE, "$name started", fields)
  }

  /** Marks the end of the named execution; the duration is logged when its start was marked. */
  fun execFinish(name: String, fields: Map<String, Any?>) {
    val start = execStarts.remove(name)
    val withDuration =
        if (start == null) fields else fields + ("durationMs" to SystemClock.elapsedRealtime() - start)
    log(Level.INFO, Category.LIFECYCLE, EXEC_SCOPE, "$name finished", withDuration)
  }
}
