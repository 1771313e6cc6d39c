package com.meta.spatial.core

/**
 * Receiver of Query.sort { }. Builds a sort program of (attributeKey, direction) pairs, the first
 * pair deciding first. Entities lacking the attribute sort last.
 */
public class SortBuilder {
  private val program = ArrayList<Int>()

  public inner class By internal constructor(private val key: Int) {
    public fun ascending() {
      program += key
      program += ASCENDING
    }

    public fun descending() {
      program += key
      program += DESCENDING
    }
  }

  public fun by(data: AttributeData<*>): By = By(data.key)

  public fun build(): IntArray = program.toIntArray()

  internal companion object {
    const val ASCENDING = 0
    const val DESCENDING = 1
  }
}
