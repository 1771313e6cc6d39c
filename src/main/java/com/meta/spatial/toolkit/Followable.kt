package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3

/**
 * Component whose eight properties are each backed by an attribute delegate at a fixed slot from 0
 * to 7; constructor arguments only seed those delegates. For example, the default offset has
 * position (0, 0, 3) and quaternion (0, 0, 1, 0), and the default angle range runs from -90 to 90.
 */
class Followable(
    target: Entity = Entity.nullEntity(),
    offset: Pose =
        Pose(
            Vector3(0.0f, 0.0f, 3.0f),
            Quaternion(0.0f, 0.0f, 1.0f, 0.0f),
        ),
    minAngle: Float = -90.0f,
    maxAngle: Float = 90.0f,
    type: FollowableType = FollowableType.FACE,
    tolerance: Float = 0.2f,
    speed: Float = 1.0f,
    active: Boolean = true,
) : ComponentBase() {
  /**
   * Whether caching is enabled comes from the shared CB_EnableCaching flag rather than being fixed
   * per instance.
   */
  override var cachable: Boolean = CB_EnableCaching

  // The layout for the eight attributes is set up before the attributes are created.
  init {
    // The count of 8 must match attributeCount() and the slots 0 to 7 used by the delegates.
    // Kotlin runs this block before the property initializers below because it is declared first.
    initLayout(8)
  }

  /**
   * The third argument is the slot index. It must equal what keyToIndex returns for the same key,
   * so that targetId maps to 0 here and there.
   */
  var target by EntityAttribute(targetId, this, 0, target)

  var offset by PoseAttribute(offsetId, this, 1, offset)

  var minAngle by FloatAttribute(minAngleId, this, 2, minAngle)

  var maxAngle by FloatAttribute(maxAngleId, this, 3, maxAngle)

  /**
   * The enum is stored under the INT primitive in attributeTypes_. enumClassesMap_ pairs typeId
   * with FollowableType so the stored value can be mapped back to the enum.
   */
  var type by EnumAttribute(typeId, this, 4, FollowableType::class.java, type)

  var tolerance by FloatAttribute(toleranceId, this, 5, tolerance)

  var speed by FloatAttribute(speedId, this, 6, speed)

  var active by BooleanAttribute(activeId, this, 7, active)

  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion
  companion object : ComponentCompanion {
    /**
     * The registry returns the component id for the name "Followable", and typeID() reports that
     * id for every instance.
     */
    override val id = SpatialIdRegistry.component("Followable")
    /**
     * Builds an instance with every constructor default, such as active = true and speed = 1.0.
     */
    override val createDefaultInstance: () -> Followable = { Followable() }

    val targetId = SpatialIdRegistry.attribute("Followable", "target")
    val offsetId = SpatialIdRegistry.attribute("Followable", "offset")
    val minAngleId = SpatialIdRegistry.attribute("Followable", "minAngle")
    val maxAngleId = SpatialIdRegistry.attribute("Followable", "maxAngle")
    val typeId = SpatialIdRegistry.attribute("Followable", "type")
    val toleranceId = SpatialIdRegistry.attribute("Followable", "tolerance")
    val speedId = SpatialIdRegistry.attribute("Followable", "speed")
    val activeId = SpatialIdRegistry.attribute("Followable", "active")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Looks up the slot through a chain of comparisons in the same order as attributeKeys_. For
     * example, speedId gives 6, and any key not registered here gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == targetId) {
        return 0
      }
      if (key == offsetId) {
        return 1
      }
      if (key == minAngleId) {
        return 2
      }
      if (key == maxAngleId) {
        return 3
      }
      if (key == typeId) {
        return 4
      }
      if (key == toleranceId) {
        return 5
      }
      if (key == speedId) {
        return 6
      }
      if (key == activeId) {
        return 7
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Must stay equal to initLayout(8) and to the length of each per-attribute array below.
     */
    override fun attributeCount(): Int = 8

    val attributeTypeCounts_ = intArrayOf(2, 1, 11, 0)

    /**
     * Ordered by slot, so attributeKeys_[keyToIndex(k)] == k for every key this component
     * registers.
     */
    val attributeKeys_ =
        intArrayOf(
            targetId,
            offsetId,
            minAngleId,
            maxAngleId,
            typeId,
            toleranceId,
            speedId,
            activeId,
        )

    /**
     * Parallel to attributeKeys_, with one primitive ordinal per slot. Slot 4 uses INT because the
     * enum type is stored through an integer.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.POSE.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /**
     * Only type has an enum class, so lookups for any other key find no entry.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            typeId to FollowableType::class.java,
        )

    /**
     * Resolves attribute names to registry ids. keyStringToKeyIntMap returns null for a name not
     * listed, for example a misspelled key.
     */
    val keyStringToKeyIntMap_ =
        mapOf(
            "target" to targetId,
            "offset" to offsetId,
            "minAngle" to minAngleId,
            "maxAngle" to maxAngleId,
            "type" to typeId,
            "tolerance" to toleranceId,
            "speed" to speedId,
            "active" to activeId,
        )

    /**
     * Keyed by registry id rather than slot, pairing each attribute's registered type with its
     * name for callers that need both.
     */
    val attrMetaData_ =
        mapOf(
            targetId to Pair(RegisteredAttributeType.ENTITY, "target"),
            offsetId to Pair(RegisteredAttributeType.POSE, "offset"),
            minAngleId to Pair(RegisteredAttributeType.FLOAT, "minAngle"),
            maxAngleId to Pair(RegisteredAttributeType.FLOAT, "maxAngle"),
            typeId to Pair(RegisteredAttributeType.INT, "type"),
            toleranceId to Pair(RegisteredAttributeType.FLOAT, "tolerance"),
            speedId to Pair(RegisteredAttributeType.FLOAT, "speed"),
            activeId to Pair(RegisteredAttributeType.BOOLEAN, "active"),
        )

    /**
     * Uses the same slot order as attributeKeys_, so attributeNames_[i] names the key at
     * attributeKeys_[i].
     */
    val attributeNames_ =
        arrayOf("target", "offset", "minAngle", "maxAngle", "type", "tolerance", "speed", "active")

    /**
     * One data object per attribute is created once in the companion, each bound to its registry
     * id and shared by all instances.
     */
    val targetData = EntityAttributeData(targetId)
    val offsetData = PoseAttributeData(offsetId)
    val minAngleData = FloatAttributeData(minAngleId)
    val maxAngleData = FloatAttributeData(maxAngleId)
    val typeData = EnumAttributeData(typeId)
    val toleranceData = FloatAttributeData(toleranceId)
    val speedData = FloatAttributeData(speedId)
    val activeData = BooleanAttributeData(activeId)
  }
}
