package com.meta.spatial.core

/**
 * Receiver of Query.where { }. Each call makes a term; `and` and `or` join terms. The program is
 * the last term made, which is the outermost one of the last expression.
 */
public class QueryBuilder {
  private var last: Term? = null

  public inner class Term internal constructor(internal val code: IntArray) {
    public infix fun and(other: Term): Term = term(Query.and(code, other.code))

    public infix fun or(other: Term): Term = term(Query.or(code, other.code))
  }

  private fun term(code: IntArray): Term = Term(code).also { last = it }

  /** Entities that have every one of these components. */
  public fun has(vararg componentTypes: Int): Term = term(Query.has(*componentTypes))

  /**
   * Entities that have one of these components written since this same program last ran (or
   * ever, on its first run).
   */
  public fun changed(vararg componentTypes: Int): Term = term(Query.changed(*componentTypes))

  /** Entities whose component was written after [version] (see DataModel.lastUpdateVersion). */
  public fun changedSince(componentType: Int, version: ULong): Term =
      term(Query.changedSince(componentType, version.toInt(), (version shr 32).toInt()))

  public fun build(): IntArray = last?.code ?: IntArray(0)
}
