/*
 * Defines an entity component that holds two Vector2 values, a panel size and a local offset,
 * stored in numbered attribute slots. Each instance reserves two slots in its init block and binds
 * each property to one slot through a Vector2Attribute delegate. The companion registers the
 * component and attribute ids with SpatialIdRegistry and publishes lookup tables that map names,
 * registry ids, slot indices and types onto one another. Entries in every table follow the same
 * order, slot 0 then slot 1.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * IsdkPanelDimensions component.
 *
 * This component allows customization of ISDK UI panel dimensions and offset position.
 */
class IsdkPanelDimensions
@JvmOverloads
constructor(
    dimensions: Vector2 = Vector2(0.75f, 1.0f),
    localOffset: Vector2 = Vector2(0.0f, 0.0f),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  // The attribute layout must exist before the attribute delegates are created.
  init {
    // The count here must equal attributeCount() and cover the delegate indices 0 and 1, so adding
    // an attribute means raising it along with every companion table.
    initLayout(2)
  }

  /**
   * Panel dimensions. Defaults to (0.75, 1.0).
   */
  var dimensions: Vector2 by Vector2Attribute(dimensionsId, this, 0, dimensions)

  /**
   * Panel local offset. Defaults to (0.0, 0.0).
   */
  var localOffset: Vector2 by Vector2Attribute(localOffsetId, this, 1, localOffset)

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("IsdkPanelDimensions")

    val dimensionsId = SpatialIdRegistry.attribute("IsdkPanelDimensions", "dimensions")

    val localOffsetId = SpatialIdRegistry.attribute("IsdkPanelDimensions", "localOffset")

    override fun attributeNames() = attributeNames_

    val attributeNames_: Array<String> =
        arrayOf(
            "dimensions",
            "localOffset",
        )

    // Turns a registry id into its slot index, for example localOffsetId gives 1, while any id not
    // registered for this component gives -1.
    override fun keyToIndex(key: Int): Int =
        when (key) {
          dimensionsId -> 0
          localOffsetId -> 1
          else -> -1
        }

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    // Kept in slot order, so position i here, in attributeNames_ and in attributeTypes_ describes
    // the same attribute.
    val attributeKeys_: IntArray = intArrayOf(dimensionsId, localOffsetId)

    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )

    @Suppress("FunctionName")
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    override fun enumClassesMap() = enumClassesMap_

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "dimensions" to dimensionsId,
            "localOffset" to localOffsetId,
        )

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair(dimensionsId, Pair(RegisteredAttributeType.VECTOR2, "dimensions")),
            Pair(localOffsetId, Pair(RegisteredAttributeType.VECTOR2, "localOffset")),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    // Builds an instance from the constructor defaults, with no arguments.
    override val createDefaultInstance: () -> IsdkPanelDimensions = { IsdkPanelDimensions() }

    override fun attributeCount() = 2

    val dimensionsData = Vector2AttributeData(dimensionsId)

    val localOffsetData = Vector2AttributeData(localOffsetId)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  // Returns the same Companion as companion().
  override fun companionUnsafe(): ComponentCompanion = Companion
}
