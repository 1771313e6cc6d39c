/*
 * Stores seven numeric attributes (four Vector4, two Float and one Vector2) as an entity
 * component, each seeded from a constructor argument. The companion gets every id from
 * SpatialIdRegistry using the component name plus the attribute name, and describes the attributes
 * through parallel arrays and maps. keyToIndex turns an id into its slot index. At construction,
 * initLayout(7) runs first, and then each property delegate binds to one slot. The id, type and
 * name at a position in the companion tables must match the slot index given to the property
 * delegate, so an added or reordered attribute has to change all of them together.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData
import com.meta.spatial.core.Vector4
import com.meta.spatial.core.Vector4Attribute
import com.meta.spatial.core.Vector4AttributeData

class IsdkPanelGrabHandle
@JvmOverloads
constructor(
    grabHandleCollisionWidths: Vector4 = Vector4(0.061f, 0.061f, 0.061f, 0.061f),
    resizeCornerCollisionSizes: Vector4 = Vector4(0.105f, 0.105f, 0.105f, 0.105f),
    resizeCornerCollisionInset: Float = 0.015f,
    outset: Vector4 = Vector4(0f, 0f, 0f, 0f),
    zOffset: Float = 0f,
    color: Vector4 = Vector4(0.9137f, 0.9137f, 0.9137f, 1.0f),
    scaleFactor: Vector2 = Vector2(1.0f, 1.0f)
) :
    ComponentBase() {
  // The companion is what companion() hands out. Its ids are fetched once, when the companion is
  // first initialised.
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("IsdkPanelGrabHandle")

    val grabHandleCollisionWidthsId: Int =
        SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "grabHandleCollisionWidths")
    val resizeCornerCollisionSizesId: Int =
        SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "resizeCornerCollisionSizes")
    val resizeCornerCollisionInsetId: Int =
        SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "resizeCornerCollisionInset")
    val outsetId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "outset")
    val zOffsetId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "zOffset")
    val colorId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "color")
    val scaleFactorId: Int = SpatialIdRegistry.attribute("IsdkPanelGrabHandle", "scaleFactor")

    /**
     * The 20 in the third slot counts the float values: four Vector4, two Float and one Vector2
     * attributes.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 20, 0)
    /**
     * Position here is the slot index. For example, zOffsetId sits at position 4, so
     * attributeTypes_[4] is FLOAT, attributeNames_[4] is "zOffset", keyToIndex(zOffsetId) returns
     * 4, and the zOffset delegate uses slot 4.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            grabHandleCollisionWidthsId,
            resizeCornerCollisionSizesId,
            resizeCornerCollisionInsetId,
            outsetId,
            zOffsetId,
            colorId,
            scaleFactorId)
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.VECTOR2.ordinal)
    /**
     * This map is empty because none of the seven attributes is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * Maps an attribute name string to its registry id. keyStringToKeyIntMap returns null for any
     * name not listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            Pair("grabHandleCollisionWidths", grabHandleCollisionWidthsId),
            Pair("resizeCornerCollisionSizes", resizeCornerCollisionSizesId),
            Pair("resizeCornerCollisionInset", resizeCornerCollisionInsetId),
            Pair("outset", outsetId),
            Pair("zOffset", zOffsetId),
            Pair("color", colorId),
            Pair("scaleFactor", scaleFactorId))
    /**
     * Keys the registered type and name by id, so callers that hold only an id can recover both.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair(
                grabHandleCollisionWidthsId,
                Pair(RegisteredAttributeType.VECTOR4, "grabHandleCollisionWidths")),
            Pair(
                resizeCornerCollisionSizesId,
                Pair(
                    RegisteredAttributeType.VECTOR4,
                    "resizeCornerCollisionSizes")),
            Pair(
                resizeCornerCollisionInsetId,
                Pair(RegisteredAttributeType.FLOAT, "resizeCornerCollisionInset")),
            Pair(outsetId, Pair(RegisteredAttributeType.VECTOR4, "outset")),
            Pair(zOffsetId, Pair(RegisteredAttributeType.FLOAT, "zOffset")),
            Pair(colorId, Pair(RegisteredAttributeType.VECTOR4, "color")),
            Pair(scaleFactorId, Pair(RegisteredAttributeType.VECTOR2, "scaleFactor")))
    val attributeNames_: Array<String> =
        arrayOf(
            "grabHandleCollisionWidths",
            "resizeCornerCollisionSizes",
            "resizeCornerCollisionInset",
            "outset",
            "zOffset",
            "color",
            "scaleFactor")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns -1 for any id that does not belong to this component, such as one registered for
     * another component. For example, colorId gives 5.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          grabHandleCollisionWidthsId -> 0
          resizeCornerCollisionSizesId -> 1
          resizeCornerCollisionInsetId -> 2
          outsetId -> 3
          zOffsetId -> 4
          colorId -> 5
          scaleFactorId -> 6
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Builds an instance with every constructor default, such as an all-zero outset and a
     * scaleFactor of (1, 1).
     */
    override val createDefaultInstance: () -> IsdkPanelGrabHandle = { IsdkPanelGrabHandle() }

    /**
     * One data object per attribute, each built from that attribute's id, with a class that
     * matches the type listed in attributeTypes_.
     */
    val grabHandleCollisionWidthsData: Vector4AttributeData =
        Vector4AttributeData(grabHandleCollisionWidthsId)
    val resizeCornerCollisionSizesData: Vector4AttributeData =
        Vector4AttributeData(resizeCornerCollisionSizesId)
    val resizeCornerCollisionInsetData: FloatAttributeData =
        FloatAttributeData(resizeCornerCollisionInsetId)
    val outsetData: Vector4AttributeData = Vector4AttributeData(outsetId)
    val zOffsetData: FloatAttributeData = FloatAttributeData(zOffsetId)
    val colorData: Vector4AttributeData = Vector4AttributeData(colorId)
    val scaleFactorData: Vector2AttributeData = Vector2AttributeData(scaleFactorId)

    /**
     * Must agree with initLayout(7) and with the length of each per-attribute array.
     */
    override fun attributeCount(): Int = 7
  }

  // Each new instance takes its starting value from the CB_EnableCaching flag.
  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs initialisers in the order they are written, so this block sets up the seven-slot
  // layout before any delegate below is built.
  init {
    initLayout(7)
  }

  // Every read and write goes through the attribute delegate at the given slot, which is 0 here.
  // The constructor argument supplies its first value.
  var grabHandleCollisionWidths: Vector4 by
      Vector4Attribute(grabHandleCollisionWidthsId, this, 0, grabHandleCollisionWidths)
  var resizeCornerCollisionSizes: Vector4 by
      Vector4Attribute(resizeCornerCollisionSizesId, this, 1, resizeCornerCollisionSizes)
  var resizeCornerCollisionInset: Float by
      FloatAttribute(resizeCornerCollisionInsetId, this, 2, resizeCornerCollisionInset)
  var outset: Vector4 by Vector4Attribute(outsetId, this, 3, outset)
  var zOffset: Float by FloatAttribute(zOffsetId, this, 4, zOffset)
  var color: Vector4 by Vector4Attribute(colorId, this, 5, color)
  var scaleFactor: Vector2 by Vector2Attribute(scaleFactorId, this, 6, scaleFactor)

  // Every instance reports the same id, the one the companion got from the registry.
  override fun typeID(): Int = id

  // Both companion accessors return the single shared companion object.
  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
