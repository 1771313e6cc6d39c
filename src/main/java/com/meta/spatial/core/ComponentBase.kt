package com.meta.spatial.core

/** Default of each component's [ComponentBase.cachable]. */
public val CB_EnableCaching: Boolean = true

public abstract class ComponentBase {
  public var recycled: Boolean = false

  private var pool: ComponentPool<*>? = null
  private var entID: Long = 0

  public var attributeVersions: ULongArray = ULongArray(0)
    private set

  /** Version returned by the entity the last time this component was written or read. */
  public var timeStamp: Long = 0

  internal var lastMutationVersion: ULong = 0.toULong()

  internal var creationCount: Long = 0

  /** Identifier of this component type. */
  public abstract fun typeID(): Int

  /** Whether this component's data may be cached on the [Entity] when read. */
  public open val cachable: Boolean = false

  public lateinit var attributeSlots: Array<AbstractAttribute>

  @Suppress("UNCHECKED_CAST")
  public fun initLayout(attributeCount: Int) {
    // Entries stay null until each slot is assigned. Calling get() on an unassigned slot, as
    // getComponentDataValue and toString do, throws NullPointerException.
    attributeSlots = arrayOfNulls<AbstractAttribute>(attributeCount) as Array<AbstractAttribute>
    // Every attribute version starts at 1, with one entry per slot.
    attributeVersions = LongArray(attributeCount) { 1 }.toULongArray()
  }

  public fun hasAttributeChanges(): Boolean =
      lastMutationVersion != timeStamp.toULong()

  public fun write(e: Entity) {
    timeStamp = e.setComponentData(this, typeID())
    // Keeps hasAttributeChanges false immediately after a write.
    lastMutationVersion = timeStamp.toULong()
  }

  /**
   * Reads this component's data from the entity. When [cachable] is set, the current [timeStamp]
   * is passed along so the entity can use its cached data.
   */
  public fun read(e: Entity, cachable: Boolean) {
    creationCount = getDM_Stats_Reset_Count()
    timeStamp = try {
      // Without caching, 0 is passed instead of the previous timeStamp.
      e.getComponentData(this, typeID(), if (cachable) timeStamp else 0, cachable)
    } catch (ex: GetComponentException) {
      // On failure, timeStamp and lastMutationVersion keep their previous values, and the original
      // exception is kept as the cause.
      throw RuntimeException(buildGetComponentExceptionMessage(e, ex), ex)
    }
    lastMutationVersion = timeStamp.toULong()
  }

  
  private fun buildGetComponentExceptionMessage(entity: Entity, e: GetComponentException): String {
    val componentName = javaClass.name
    var message = "Failed to get component $componentName for entity ${entity.id}."

    val attributeId = e.attributeId
    if (attributeId == null) {
      message += " ${e.message ?: "Unknown error"}"
    } else {
      val companion = companion()
      // This assumes attributeNames lines up index for index with attributeKeys. An unlisted id
      // gives -1, and the message then falls back to the raw id.
      val index = companion.attributeKeys().indexOf(attributeId)
      val attributeName = if (index >= 0) companion.attributeNames()[index] else null

      val attributeNameOrId =
          when (attributeName) {
            null -> "Attribute ID: $attributeId"
            else -> "Attribute: \"$attributeName\""
          }
      message +=
          " Error retrieving attribute: [$attributeNameOrId] from component: [$componentName]: ${e.message ?: "Unknown error"}"
    }

    message += run {
      // The entity dump is appended only when one of these debug flags is on.
      if (EntityDebugInfo.captureCreationCallstack || EntityDebugInfo.includeComponentsInToString) {
        "\nEntity debug info:\n$entity"
      } else {
        ""
      }
    }
    return message
  }

  public fun setPool(pool: ComponentPool<*>, entID: Long) {
    this.pool = pool
    this.entID = entID
  }

  /** Recycle [ComponentBase] by passing it back to the [ComponentPool], it came from. */
  public fun recycle() {
    // Does nothing until setPool has been called.
    pool?.recycle(this, entID)
  }

  /** Resets the [ComponentBase] to defaults. */
  public open fun reset() {}

  /**
   * Unlike companion, this default returns null instead of throwing.
   */
  public open fun companionUnsafe(): ComponentCompanion? = null

  /**
   * Checks that the attribute exists in this components companion.
   *
   * @param key An enum id to check whether data exists with the specified attribute/key combination.
   */
  public fun hasComponentData(key: Int): Boolean = companion().keyToIndex(key) >= 0

  /**
   * Checks that the attribute exists in this components companion.
   *
   * @param keyString A string key id to check whether data exists with the specified
   * attribute/key combination.
   */
  public fun hasComponentData(keyString: String): Boolean = companion().keyStringToKeyIntMap(keyString) != null

  /**
   * Gets the [AttributePrimitive] type representing the attribute.
   *
   * @param key An enum id to check whether data exists with the specified attribute/key combination.
   *
   * @return [AttributePrimitive] type if it exists, otherwise returns null.
   */
  public fun getComponentDataAttributeType(key: Int): AttributePrimitive? {
    val companion = companion()
    val index = companion.keyToIndex(key)
    // attributeTypes is indexed by the same position that keyToIndex returns.
    return if (index >= 0) AttributePrimitive.fromIndex(companion.attributeTypes()[index]) else null
  }

  /**
   * Gets the [AttributePrimitive] type representing the attribute.
   *
   * @param keyString A string key id to check whether data exists with the specified
   * attribute/key combination.
   *
   * @return [AttributePrimitive] type if it exists, otherwise returns null.
   */
  public fun getComponentDataAttributeType(keyString: String): AttributePrimitive? {
    // An unknown string key throws IllegalArgumentException, while the Int overload returns null.
    val attributeKey = companion().keyStringToKeyIntMap(keyString) ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataAttributeType(attributeKey)
  }

  /**
   * Gets the current data in the attribute slot of this component.
   *
   * @param key An enum id to check whether data exists with the specified attribute/key
   * combination.
   *
   * @return The current data in the attribute slot of this component.
   */
  public fun getComponentDataValue(key: Int): Any? {
    val index = companion().keyToIndex(key)
    return if (index >= 0) {
      attributeSlots[index].get()
    } else {
      null
    }
  }

  /**
   * Gets the current data in the attribute slot of this component.
   *
   * @param keyString A string key id to check whether data exists with the specified
   * attribute/key combination.
   *
   * @return The current data in the attribute slot of this component.
   */
  public fun getComponentDataValue(keyString: String): Any? {
    // Here too an unknown string key throws, while an unknown Int key gives null.
    val attributeKey = companion().keyStringToKeyIntMap(keyString) ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataValue(attributeKey)
  }

  /**
   * Sets the component data for this attribute/key combination.
   *
   * @param key An enum id to check whether data exists with the specified attribute/key
   * combination.
   * @param value The new value to set the attribute to.
   *
   * @return True if the attribute exists for this key and was set successfully, otherwise false.
   */
  public fun setComponentDataValue(key: Int, value: Any): Boolean {
    val index = companion().keyToIndex(key)
    if (index >= 0) {
      attributeSlots[index].set(value)
      return true
    }
    return false
  }

  /**
   * Sets the component data for this attribute/key combination.
   *
   * @param keyString A string key id to check whether data exists with the specified
   * attribute/key combination.
   * @param value The new value to set the attribute to.
   *
   * @return True if the attribute exists for this key and was set successfully, otherwise false.
   */
  public fun setComponentDataValue(keyString: String, value: Any): Boolean {
    // Unlike the getters, an unknown string key returns false here rather than throwing.
    val attributeKey = companion().keyStringToKeyIntMap(keyString)
    if (attributeKey != null) {
      return setComponentDataValue(attributeKey, value)
    }
    return false
  }

  public fun getComponentDataKey(key: String): Int? = companion().keyStringToKeyIntMap(key)

  public fun getEnumClass(key: String): Class<out Enum<*>>? {
    val attributeKey = companion().keyStringToKeyIntMap(key)
    return if (attributeKey != null) {
      // This is also null when the key exists but has no enum class mapped.
      companion().enumClassesMap()[attributeKey]
    } else {
      null
    }
  }

  /**
   * Every key lookup in this class goes through this method, so subclasses must override it or
   * those calls throw.
   */
  public open fun companion(): ComponentCompanion {
    throw RuntimeException("companion not implemented")
  }

  override fun toString(): String {
    val companion = companion()
    val attributeNames = companion.attributeNames()
    val attributeData =
        attributeNames.indices.joinToString(", ") { index ->
          val data = attributeSlots[index].get()

          val dataString =
              if (data is Entity) {
                "Entity(id=${data.id})"
              } else {
                data.toString()
              }
          "${attributeNames[index]}=$dataString"
        }

    return "Component{name: ${javaClass.simpleName}, id: ${typeID()}, {${attributeData}}}"
  }
}
