/*
 * Defines an entity component that holds one boolean visibility flag, plus the companion metadata
 * the component system reads to describe it. The companion gets the component and attribute IDs
 * from SpatialIdRegistry, and its parallel tables of names, keys, types and metadata all describe
 * that single attribute at index 0. Each instance sets up a one-slot layout in init, and the
 * isVisible property delegates its reads and writes to that slot.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Visible(isVisible: Boolean = true) : ComponentBase() {
  override fun typeID(): Int = id

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Visible")
    override val createDefaultInstance: () -> Visible = { Visible() }
    val isVisibleId: Int = SpatialIdRegistry.attribute("Visible", "isVisible")

    val attributeNames_: Array<String> = arrayOf("isVisible")

    /**
     * The first count is 1, matching the single INT entry in attributeTypes_ and attributeCount().
     */
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    /**
     * The flag is stored as an INT primitive, while attrMetaData_ still registers it as BOOLEAN.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    val isVisibleData: BooleanAttributeData = BooleanAttributeData(isVisibleId)

    val attributeKeys_: IntArray = intArrayOf(isVisibleId)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("isVisible" to isVisibleId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(isVisibleId to Pair(RegisteredAttributeType.BOOLEAN, "isVisible"))

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyToIndex(key: Int): Int =
        when (key) {
          // Index 0 is the slot that the isVisible delegate is bound to, and any other key maps to
          // -1.
          isVisibleId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 1
  }

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Initializers run in declaration order, so this one-slot layout exists before the isVisible
    // delegate below is built for slot 0.
    initLayout(1)
  }

  var isVisible: Boolean by BooleanAttribute(isVisibleId, this, 0, isVisible)
}
