/*
 * Declares a component holding one integer attribute that encodes a ClickState, plus a companion
 * describing that single attribute to the component system. The raw integer lives in slot 0
 * through the clickStateInternal delegate. The clickState property converts between that integer
 * and the enum by ordinal. PanelClickSystem reads this state to drive synthetic clicks on panels.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class PanelClickState(
    clickStateInternal: Int = 0,
) : ComponentBase() {

  override var cachable = CB_EnableCaching

  init {
    // One slot, matching attributeCount and the single delegate at index 0.
    initLayout(1)
  }

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("PanelClickState")
    val clickStateInternalId = SpatialIdRegistry.attribute("PanelClickState", "clickStateInternal")

    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(clickStateInternalId)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    /**
     * Empty because the state is registered as a plain INT rather than as an enum attribute.
     */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_ = mapOf("clickStateInternal" to clickStateInternalId)
    val attrMetaData_ = mapOf(clickStateInternalId to Pair(RegisteredAttributeType.INT, "clickStateInternal"))
    val attributeNames_ = attrMetaData_.map { it.value.second }.toTypedArray()
    override fun attributeNames() = attributeNames_

    /**
     * Returns 0 for the one registered key and -1 for any other.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == clickStateInternalId) {
        return 0
      }
      return -1
    }

    override val createDefaultInstance = { PanelClickState() }

    val clickStateInternalData = IntAttributeData(clickStateInternalId)

    override fun attributeCount() = 1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }

  /**
   * Delegate bound to slot 0; the constructor argument seeds it, 0 by default.
   */
  var clickStateInternal: Int by IntAttribute(clickStateInternalId, this, 0, clickStateInternal)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return PanelClickState
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  // Stored as the enum ordinal in clickStateInternal
  var clickState: ClickState
    get() = ClickState.values()[clickStateInternal]
    set(value) {
      // Reading back indexes values() with the stored int, so a value outside the range of
      // constant indices throws. Reordering the ClickState constants changes what already stored
      // integers mean.
      clickStateInternal = value.ordinal
    }
}
