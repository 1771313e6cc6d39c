/*
 * Declares an ECS component with five attributes for a grabbable entity: an enabled flag, grab
 * state, movement type, responsiveness and billboard orientation. The companion registers a
 * component id, and one attribute id per name, with SpatialIdRegistry. It then publishes parallel
 * tables (keys, primitive types, names, metadata, enum classes) through the ComponentCompanion
 * overrides. Each instance calls initLayout(5) and then binds its properties to attribute
 * delegates at slots 0 to 4, matching the indices returned by keyToIndex and the order of the
 * companion arrays. Property reads and writes go through those delegates rather than backing
 * fields.
 */
package com.meta.spatial.isdk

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

class IsdkGrabbable
@JvmOverloads
constructor(
    enabled: Boolean = true,
    grabState: IsdkGrabState = IsdkGrabState.NotGrabbed,
    movementType: IsdkGrabMovementType = IsdkGrabMovementType.Direct,
    responsiveness: Float = 0.15f,
    billboardOrientation: Vector3 = Vector3(0f, 0f, 0f)
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("IsdkGrabbable")

    val enabledId: Int = SpatialIdRegistry.attribute("IsdkGrabbable", "enabled")

    val grabStateId: Int = SpatialIdRegistry.attribute("IsdkGrabbable", "grabState")

    val movementTypeId: Int = SpatialIdRegistry.attribute("IsdkGrabbable", "movementType")

    val responsivenessId: Int = SpatialIdRegistry.attribute("IsdkGrabbable", "responsiveness")

    val billboardOrientationId: Int =
        SpatialIdRegistry.attribute("IsdkGrabbable", "billboardOrientation")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps a registered attribute id to its slot: for example, grabStateId gives 1, the same index
     * grabStateAttribute is built with, and any id not listed gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        enabledId -> return 0
        grabStateId -> return 1
        movementTypeId -> return 2
        responsivenessId -> return 3
        billboardOrientationId -> return 4
        else -> return -1
      }
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData():
        Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Unknown names give null, because this is a plain Map.get lookup.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

    /**
     * Matches the five ids, names and delegate slots; initLayout(5) uses the same count.
     */
    override fun attributeCount(): Int = 5

    /**
     * Builds an instance with every constructor default: enabled, NotGrabbed, Direct, 0.15
     * responsiveness and a zero billboard vector.
     */
    override val createDefaultInstance: () -> IsdkGrabbable = { IsdkGrabbable() }

    val attributeTypeCounts_ = intArrayOf(3, 0, 4, 0)

    /**
     * Ordered by slot index, so position i here lines up with attributeTypes_[i] and
     * attributeNames_[i].
     */
    val attributeKeys_ =
        intArrayOf(
            enabledId,
            grabStateId,
            movementTypeId,
            responsivenessId,
            billboardOrientationId)

    /**
     * The enabled attribute and both enum attributes are stored as INT primitives, while
     * attrMetaData_ reports enabled as BOOLEAN; only responsiveness and billboardOrientation use
     * other primitives.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR3.ordinal)

    /**
     * Only the two enum-typed attributes appear here, each mapped to its Java enum class.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            Pair(grabStateId, IsdkGrabState::class.java),
            Pair(movementTypeId, IsdkGrabMovementType::class.java))

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            Pair("enabled", enabledId),
            Pair("grabState", grabStateId),
            Pair("movementType", movementTypeId),
            Pair("responsiveness", responsivenessId),
            Pair("billboardOrientation", billboardOrientationId))

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair(enabledId, Pair(RegisteredAttributeType.BOOLEAN, "enabled")),
            Pair(grabStateId, Pair(RegisteredAttributeType.INT, "grabState")),
            Pair(movementTypeId, Pair(RegisteredAttributeType.INT, "movementType")),
            Pair(responsivenessId, Pair(RegisteredAttributeType.FLOAT, "responsiveness")),
            Pair(
                billboardOrientationId,
                Pair(RegisteredAttributeType.VECTOR3, "billboardOrientation")))

    val attributeNames_ =
        arrayOf("enabled", "grabState", "movementType", "responsiveness", "billboardOrientation")

    /**
     * One data holder per attribute id, held on the companion rather than per instance.
     */
    val enabledData = BooleanAttributeData(enabledId)

    val grabStateData = EnumAttributeData(grabStateId)

    val movementTypeData = EnumAttributeData(movementTypeId)

    val responsivenessData = FloatAttributeData(responsivenessId)

    val billboardOrientationData = Vector3AttributeData(billboardOrientationId)
  }

  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs init blocks and property initializers in declaration order, so this runs before
  // the attribute fields below, and the five-slot layout exists when each delegate is built.
  init {
    initLayout(5)
  }

  override fun typeID() = id

  override fun companion() = Companion

  override fun companionUnsafe() = Companion

  // The third argument is the slot index; the constructor parameter supplies the starting value.
  private val enabledAttribute = BooleanAttribute(enabledId, this, 0, enabled)

  // Delegated to enabledAttribute, so reads and writes go through slot 0.
  var enabled: Boolean by enabledAttribute

  private val grabStateAttribute =
      EnumAttribute(grabStateId, this, 1, IsdkGrabState::class.java, grabState)

  var grabState: IsdkGrabState by grabStateAttribute

  private val movementTypeAttribute =
      EnumAttribute(movementTypeId, this, 2, IsdkGrabMovementType::class.java, movementType)

  var movementType: IsdkGrabMovementType by movementTypeAttribute

  private val responsivenessAttribute = FloatAttribute(responsivenessId, this, 3, responsiveness)

  var responsiveness: Float by responsivenessAttribute

  private val billboardOrientationAttribute =
      Vector3Attribute(billboardOrientationId, this, 4, billboardOrientation)

  var billboardOrientation: Vector3 by billboardOrientationAttribute
}
