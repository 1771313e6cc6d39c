package com.meta.spatial.core

/**
 * Receiver of Query.filter { }. Builds a filter program that the [DataModel] applies to each entity
 * a query matched, with the compared values kept in typed arrays. Terms: [IS_LOCAL];
 * [EQUALS, valueType, attributeKey, valueIndex]; [AND|OR, count, terms...]. As in [QueryBuilder],
 * the program is the last term made.
 */
public class FilterBuilder {
  private val ints = ArrayList<Int>()
  private val longs = ArrayList<Long>()
  private val floats = ArrayList<Float>()
  private val strings = ArrayList<String>()
  private var last: Filter? = null

  public val intArray: IntArray
    get() = ints.toIntArray()

  public val longArray: LongArray
    get() = longs.toLongArray()

  public val floatArray: FloatArray
    get() = floats.toFloatArray()

  public val stringArray: Array<String>
    get() = strings.toTypedArray()

  public inner class Filter internal constructor(internal val code: IntArray) {
    public infix fun and(other: Filter): Filter = filter(intArrayOf(AND, 2) + code + other.code)

    public infix fun or(other: Filter): Filter = filter(intArrayOf(OR, 2) + code + other.code)
  }

  public inner class By<T> internal constructor(private val key: Int) {
    /** Entities whose attribute equals [value]. */
    public fun isEqualTo(value: T): Filter =
        when (value) {
          is Boolean -> equals(INT_VALUE, ints, if (value) 1 else 0)
          is Int -> equals(INT_VALUE, ints, value)
          is Enum<*> -> equals(INT_VALUE, ints, value.ordinal)
          is Long -> equals(LONG_VALUE, longs, value)
          is Entity -> equals(LONG_VALUE, longs, value.id)
          is Float -> equals(FLOAT_VALUE, floats, value)
          is String -> equals(STRING_VALUE, strings, value)
          else -> throw IllegalArgumentException("Cannot filter on a value of type ${value}")
        }

    private fun <V> equals(type: Int, values: ArrayList<V>, value: V): Filter {
      values.add(value)
      return filter(intArrayOf(EQUALS, type, key, values.size - 1))
    }
  }

  private fun filter(code: IntArray): Filter = Filter(code).also { last = it }

  /** Entities created locally (see DataModel.isLocalEntity). */
  public fun isLocal(): Filter = filter(intArrayOf(IS_LOCAL))

  public fun <T> by(data: AttributeData<T>): By<T> = By(data.key)

  public fun build(): IntArray = last?.code ?: IntArray(0)

  internal companion object {
    const val IS_LOCAL = 1
    const val EQUALS = 2
    const val AND = 3
    const val OR = 4

    const val INT_VALUE = 0
    const val LONG_VALUE = 1
    const val FLOAT_VALUE = 2
    const val STRING_VALUE = 3
  }
}
