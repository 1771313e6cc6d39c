/*
 * Defines an entity component with four boolean switches that choose which hand interactions
 * (contact or distance, pinch or palm) may start a grab. The companion registers the component id
 * and one attribute id per switch, then exposes parallel arrays and maps giving each attribute's
 * key, storage type, name and slot. Each instance reserves four slots in init, and the delegated
 * properties then bind each switch to its slot. The slot order must therefore match across
 * keyToIndex, the delegates, attributeKeys_ and attributeNames_.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * ISDK Grabbing filters
 *
 * Controls which hand interactions will start grabbing the entity.
 *
 * @param handContactPinch: Hand contact events for pinch-grabbing.
 * @param handDistancePinch: Distance pinch-grabbing.
 * @param handContactPalm: Hand contact events for palm-grabbing.
 * @param handDistancePalm: Distance palm-grabbing.
 */
class IsdkGrabFilter(
    handContactPinch: Boolean = true,
    handDistancePinch: Boolean = true,
    handContactPalm: Boolean = true,
    handDistancePalm: Boolean = false,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("IsdkGrabFilter")
    override val createDefaultInstance: () -> IsdkGrabFilter = { IsdkGrabFilter() }
    val handContactPinchId = SpatialIdRegistry.attribute("IsdkGrabFilter", "handContactPinch")
    val handDistancePinchId = SpatialIdRegistry.attribute("IsdkGrabFilter", "handDistancePinch")
    val handContactPalmId = SpatialIdRegistry.attribute("IsdkGrabFilter", "handContactPalm")
    val handDistancePalmId = SpatialIdRegistry.attribute("IsdkGrabFilter", "handDistancePalm")
    /**
     * The counts add up to 4, which agrees with attributeCount() and initLayout(4).
     */
    val attributeTypeCounts_ = intArrayOf(4, 0, 0, 0)
    val attributeKeys_ =
        intArrayOf(handContactPinchId, handDistancePinchId, handContactPalmId, handDistancePalmId)
    /**
     * Each switch is stored as an INT primitive, while attrMetaData_ still reports its type as
     * BOOLEAN.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "handContactPinch" to handContactPinchId,
            "handDistancePinch" to handDistancePinchId,
            "handContactPalm" to handContactPalmId,
            "handDistancePalm" to handDistancePalmId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            handContactPinchId to Pair(RegisteredAttributeType.BOOLEAN, "handContactPinch"),
            handDistancePinchId to Pair(RegisteredAttributeType.BOOLEAN, "handDistancePinch"),
            handContactPalmId to Pair(RegisteredAttributeType.BOOLEAN, "handContactPalm"),
            handDistancePalmId to Pair(RegisteredAttributeType.BOOLEAN, "handDistancePalm"))

    val attributeNames_ =
        arrayOf("handContactPinch", "handDistancePinch", "handContactPalm", "handDistancePalm")

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Converts an attribute id to its slot, 0 to 3, matching the index passed to each
     * BooleanAttribute below. An id this component does not register, such as another component's
     * attribute, yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          handContactPinchId -> 0
          handDistancePinchId -> 1
          handContactPalmId -> 2
          handDistancePalmId -> 3
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeCount(): Int = 4

    /**
     * One BooleanAttributeData per attribute, each keyed by that attribute's registered id.
     */
    val handContactPinchData = BooleanAttributeData(handContactPinchId)
    val handDistancePinchData = BooleanAttributeData(handDistancePinchId)
    val handContactPalmData = BooleanAttributeData(handContactPalmId)
    val handDistancePalmData = BooleanAttributeData(handDistancePalmId)
  }

  /**
   * Follows the global CB_EnableCaching flag rather than being fixed per instance.
   */
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Init blocks and property initializers run in textual order, so the four slots exist before
    // the delegates below set their starting values.
    initLayout(4)
  }

  /**
   * Each delegate takes the attribute id, this component as owner, its slot index and the
   * constructor value. With the defaults, every switch starts true except handDistancePalm.
   */
  var handContactPinch by BooleanAttribute(handContactPinchId, this, 0, handContactPinch)
  var handDistancePinch by BooleanAttribute(handDistancePinchId, this, 1, handDistancePinch)
  var handContactPalm by BooleanAttribute(handContactPalmId, this, 2, handContactPalm)
  var handDistancePalm by BooleanAttribute(handDistancePalmId, this, 3, handDistancePalm)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = IsdkGrabFilter

  /**
   * Both companion accessors return the same IsdkGrabFilter companion.
   */
  override fun companionUnsafe(): ComponentCompanion = IsdkGrabFilter
}
