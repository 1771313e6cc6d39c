/*
 * Defines a component with a single Vector3 scale attribute, which defaults to (1, 1, 1) and is
 * stored in slot 0 of a layout built at construction. The companion registers the component and
 * attribute ids by name. It exposes layout tables that each hold exactly one entry, and these
 * entries must agree with that slot 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class Scale(scale: Vector3 = Vector3(1.0f, 1.0f, 1.0f)) : ComponentBase() {

  /**
   * Starts from the global caching setting and may be changed per instance.
   */
  override var cachable = CB_EnableCaching

  // The layout must exist before the attributes are created.
  init {
    initLayout(attributeCount())
  }

  /**
   * Slot index 0 must match the value keyToIndex returns for scaleId.
   */
  private val scaleAttribute = Vector3Attribute(scaleId, this, 0, scale)

  /**
   * Reads and writes of scale are delegated to scaleAttribute, so the value is kept in the layout
   * slot.
   */
  var scale: Vector3 by scaleAttribute

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("Scale")

    val scaleId: Int = SpatialIdRegistry.attribute("Scale", "scale")

    override fun attributeCount(): Int = 1

    /**
     * The single non-zero entry is 3 for one VECTOR3 attribute, against 9 in RoundedBox for three,
     * so it must stay in step with attributeTypes_.
     */
    private val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 3, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    private val attributeKeys_: IntArray = intArrayOf(scaleId)
    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Only scaleId maps to a slot; every other key returns -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          scaleId -> 0
          else -> -1
        }

    private val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    private val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    private val keyStringToKeyIntMap_: Map<String, Int> = mapOf("scale" to scaleId)
    /**
     * Returns null for any name other than scale.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    private val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            scaleId to
                Pair(
                    RegisteredAttributeType.VECTOR3,
                    "scale",
                )
        )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    private val attributeNames_: Array<String> = arrayOf("scale")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The default instance has scale (1, 1, 1).
     */
    override val createDefaultInstance: () -> Scale = { Scale() }

    val scaleData: Vector3AttributeData = Vector3AttributeData(scaleId)
  }
}
