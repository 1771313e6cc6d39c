/*
 * Defines a one-attribute component holding a VisibilityStateValue, which is INHERIT by default,
 * and registers it under SpatialIdRegistry ids. The enum is stored as an INT primitive, and
 * enumClassesMap_ ties the state key to the VisibilityStateValue class. The companion tables
 * describe that single slot to the ComponentBase machinery, and the state property reads and
 * writes it at index 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * Defines whether the entity is toggled on or off.
 *
 * @property state whether the entity is on, off, or inheriting the visibility from the parent.
 */
class VisibilityState(state: VisibilityStateValue = VisibilityStateValue.INHERIT) :
    ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  init {
    // Reserves one slot, matching attributeCount() and the single entry in attributeKeys_.
    initLayout(1)
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("VisibilityState")

    override val createDefaultInstance: () -> VisibilityState = { VisibilityState() }

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyToIndex(key: Int): Int =
        when (key) {
          // Only stateId maps to slot 0; every other id gives -1.
          stateId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 1

    val stateId: Int = SpatialIdRegistry.attribute("VisibilityState", "state")

    val stateData = EnumAttributeData(stateId)

    /**
     * The counts sum to 1, equal to attributeCount().
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(stateId)
    /**
     * The state is stored as INT, matching the INT entry in attrMetaData_, although the property
     * exposes an enum.
     */
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(stateId to VisibilityStateValue::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("state" to stateId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            stateId to
                Pair(RegisteredAttributeType.INT, "state"),
        )

    val attributeNames_ = arrayOf("state")
  }

  /**
   * The enum class is passed alongside the key and slot 0; the constructor argument is the initial
   * state.
   */
  var state: VisibilityStateValue by
      EnumAttribute(attributeKeys_[0], this, 0, VisibilityStateValue::class.java, state)

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
