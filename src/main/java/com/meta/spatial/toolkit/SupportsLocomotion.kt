/*
 * Declares an entity component with no attributes, so that only its presence on an entity carries
 * meaning. Its companion registers the id under the name "SupportsLocomotion" and answers each
 * schema query with empty data: zero counts, no keys, names or enum classes, and null from the
 * key-string lookup. Instances come from createDefaultInstance and start with a layout of zero
 * attributes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/** Marker component with no attributes. */
class SupportsLocomotion : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("SupportsLocomotion")

    /**
     * All four count slots are zero because the component declares no attribute of any type.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 0, 0)
    val attributeKeys_ = intArrayOf()
    val attributeTypes_ = intArrayOf()
    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_: Map<String, Int> = emptyMap()
    val attrMetaData_ = emptyMap<Int, Pair<RegisteredAttributeType, String>>()
    val attributeNames_ = arrayOf<String>()

    override val createDefaultInstance: () -> SupportsLocomotion = {
      SupportsLocomotion()
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun attributeNames(): Array<String> = attributeNames_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_.get(keyString)

    override fun attributeCount(): Int = 0

    /**
     * Returns -1 for every key because there is no attribute index to map to.
     */
    override fun keyToIndex(key: Int): Int = -1
  }

  init {
    // Zero matches attributeCount, so no attribute storage is laid out.
    initLayout(0)
  }

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
