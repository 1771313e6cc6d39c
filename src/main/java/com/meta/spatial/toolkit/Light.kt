/*
 * Defines a light component whose nine settings (kind, color, intensity, range, direction, spot
 * cone angles, shadow casting and on/off) live in registered attribute slots instead of plain
 * fields. The companion registers one component id and one attribute id per setting with
 * SpatialIdRegistry, then builds parallel tables of names, keys, types and metadata that list the
 * settings in the same order. Each instance reserves nine slots with initLayout and binds every
 * property to its slot through a delegate, so reads and writes go through ComponentBase storage.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class Light
/**
 * JvmOverloads gives Java callers overloads that drop trailing defaulted parameters, so Java code
 * can write new Light() or new Light(type). The parameters are only starting values handed to the
 * delegates further down.
 */
@JvmOverloads
constructor(
    type: LightType = LightType.POINT,
    color: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
    intensity: Float = 1.0f,
    range: Float = 10.0f,
    direction: Vector3 = Vector3(0.0f, -1.0f, 0.0f),
    spotOuterAngle: Float = 45.0f,
    spotInnerAngle: Float = 30.0f,
    castsShadow: Boolean = false,
    enabled: Boolean = true,
) : ComponentBase() {
  companion object : ComponentCompanion {
    /**
     * The id registered under the name "Light"; typeID() and the Companion returned by companion()
     * both expose it.
     */
    override val id: Int = SpatialIdRegistry.component("Light")
    val typeId: Int = SpatialIdRegistry.attribute("Light", "type")

    /**
     * Companion properties initialize top to bottom, so each id must be declared before the Data
     * object built from it; otherwise the Data object would be built from an id that is still 0.
     */
    val typeData = EnumAttributeData(typeId)
    val colorId: Int = SpatialIdRegistry.attribute("Light", "color")

    val colorData = Vector3AttributeData(colorId)
    val intensityId: Int = SpatialIdRegistry.attribute("Light", "intensity")

    val intensityData = FloatAttributeData(intensityId)
    val rangeId: Int = SpatialIdRegistry.attribute("Light", "range")

    val rangeData = FloatAttributeData(rangeId)
    val directionId: Int = SpatialIdRegistry.attribute("Light", "direction")

    val directionData = Vector3AttributeData(directionId)
    val spotOuterAngleId: Int = SpatialIdRegistry.attribute("Light", "spotOuterAngle")

    val spotOuterAngleData = FloatAttributeData(spotOuterAngleId)
    val spotInnerAngleId: Int = SpatialIdRegistry.attribute("Light", "spotInnerAngle")

    val spotInnerAngleData = FloatAttributeData(spotInnerAngleId)
    val castsShadowId: Int = SpatialIdRegistry.attribute("Light", "castsShadow")

    val castsShadowData = BooleanAttributeData(castsShadowId)
    val enabledId: Int = SpatialIdRegistry.attribute("Light", "enabled")

    val enabledData = BooleanAttributeData(enabledId)

    /**
     * Position here is the slot index: "color" is second, and keyToIndex maps colorId to 1.
     */
    val attributeNames_: Array<String> =
        arrayOf(
            "type",
            "color",
            "intensity",
            "range",
            "direction",
            "spotOuterAngle",
            "spotInnerAngle",
            "castsShadow",
            "enabled",
        )

    override fun attributeNames(): Array<String> = attributeNames_

    val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 10, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * Turns a registered attribute id into its slot index. For example, rangeId gives 3, the same
     * index the range delegate uses. Any id that does not belong to Light gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          typeId -> 0
          colorId -> 1
          intensityId -> 2
          rangeId -> 3
          directionId -> 4
          spotOuterAngleId -> 5
          spotInnerAngleId -> 6
          castsShadowId -> 7
          enabledId -> 8
          else -> -1
        }

    val attributeKeys_: IntArray =
        intArrayOf(
            typeId,
            colorId,
            intensityId,
            rangeId,
            directionId,
            spotOuterAngleId,
            spotInnerAngleId,
            castsShadowId,
            enabledId,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Holds one storage primitive per slot, in slot order. The light type is stored as an INT, and
     * enumClassesMap supplies its enum class.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    override fun attributeTypes(): IntArray = attributeTypes_

    /**
     * The only enum attribute is type. Mapping its id to LightType lets a stored value be read
     * back as the enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            typeId to LightType::class.java,
        )

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * This count must match the nine entries in each table and the nine slots reserved by
     * initLayout.
     */
    override fun attributeCount(): Int = 9

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "type" to typeId,
            "color" to colorId,
            "intensity" to intensityId,
            "range" to rangeId,
            "direction" to directionId,
            "spotOuterAngle" to spotOuterAngleId,
            "spotInnerAngle" to spotInnerAngleId,
            "castsShadow" to castsShadowId,
            "enabled" to enabledId,
        )

    /**
     * Looks up an attribute id by its name. A name that is not listed gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            typeId to Pair(RegisteredAttributeType.INT, "type"),
            colorId to Pair(RegisteredAttributeType.VECTOR3, "color"),
            intensityId to Pair(RegisteredAttributeType.FLOAT, "intensity"),
            rangeId to Pair(RegisteredAttributeType.FLOAT, "range"),
            directionId to Pair(RegisteredAttributeType.VECTOR3, "direction"),
            spotOuterAngleId to Pair(RegisteredAttributeType.FLOAT, "spotOuterAngle"),
            spotInnerAngleId to Pair(RegisteredAttributeType.FLOAT, "spotInnerAngle"),
            castsShadowId to Pair(RegisteredAttributeType.BOOLEAN, "castsShadow"),
            enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    /**
     * Builds a light from every default: a white POINT light with intensity 1 and range 10, aimed
     * along (0, -1, 0).
     */
    override val createDefaultInstance: () -> Light = { Light() }
  }

  override var cachable: Boolean = CB_EnableCaching

  init {
    // This init block comes before the property declarations, so it runs first and the nine slots
    // are laid out before the attribute delegates below are built.
    initLayout(9)
  }

  override fun companionUnsafe(): ComponentCompanion = Companion

  override fun companion(): ComponentCompanion = Companion
  // Slot 0 matches keyToIndex(typeId). The constructor argument type is passed in as the initial
  // value.
  var type: LightType by EnumAttribute(typeId, this, 0, LightType::class.java, type)

  var color: Vector3 by Vector3Attribute(colorId, this, 1, color)

  var intensity: Float by FloatAttribute(intensityId, this, 2, intensity)

  var range: Float by FloatAttribute(rangeId, this, 3, range)

  var direction: Vector3 by Vector3Attribute(directionId, this, 4, direction)

  var spotOuterAngle: Float by FloatAttribute(spotOuterAngleId, this, 5, spotOuterAngle)

  var spotInnerAngle: Float by FloatAttribute(spotInnerAngleId, this, 6, spotInnerAngle)

  var castsShadow: Boolean by BooleanAttribute(castsShadowId, this, 7, castsShadow)

  var enabled: Boolean by BooleanAttribute(enabledId, this, 8, enabled)

  // Returns the "Light" id registered in the companion.
  override fun typeID(): Int = id
}
