/*
 * Defines an entity component with five attributes: whether an entity can be grabbed, the kind of
 * grab, whether it is grabbed now, and the height range it is kept within. The companion registers
 * the component and each attribute with SpatialIdRegistry. It also publishes parallel tables of
 * keys, storage primitives, names, metadata and indices, which the component framework uses to
 * reach attributes by id, string or slot. Each property is a delegate bound to a fixed slot from 0
 * to 4. The delegate slots, keyToIndex and the order of every array must therefore stay in step.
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

public class Grabbable
@JvmOverloads
constructor(
    // Set to false to prevent the object from being grabbable.
    enabled: Boolean =
        true,
    // Type of interaction available for the grabbable.
    // Default is GrabbableType.FACE.
    type: GrabbableType =
        GrabbableType.FACE,
    // Current grab state of the object.
    isGrabbed: Boolean =
        false,
    // Sets minimum allowed height.
    minHeight: Float =
        -Float.MAX_VALUE,
    // Sets maximum allowed height.
    maxHeight: Float =
        Float.MAX_VALUE,
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // As an init block declared above the delegated properties, this runs before they are
    // constructed, so it must stay above them and match attributeCount().
    initLayout(5)
  }

  override public fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  public companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Grabbable")
    public val enabledId: Int = SpatialIdRegistry.attribute("Grabbable", "enabled")
    public val typeId: Int = SpatialIdRegistry.attribute("Grabbable", "type")
    public val isGrabbedId: Int = SpatialIdRegistry.attribute("Grabbable", "isGrabbed")
    public val minHeightId: Int = SpatialIdRegistry.attribute("Grabbable", "minHeight")
    public val maxHeightId: Int = SpatialIdRegistry.attribute("Grabbable", "maxHeight")
    /**
     * Default instance: enabled, FACE, not grabbed, height limits spanning the whole float range.
     */
    override val createDefaultInstance: () -> Grabbable = { Grabbable() }

    /**
     * Three attributes are stored as INT (enabled, type, isGrabbed) and two as FLOAT (minHeight,
     * maxHeight), matching attributeTypes_; adding an attribute means changing these counts too.
     */
    public val attributeTypeCounts_: IntArray =
        intArrayOf(3, 0, 2, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    public val attributeKeys_: IntArray =
        intArrayOf(
            Grabbable.enabledId,
            Grabbable.typeId,
            Grabbable.isGrabbedId,
            Grabbable.minHeightId,
            Grabbable.maxHeightId,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeCount(): Int = 5

    /**
     * Booleans and the enum share the INT primitive here, and the enum class for type is supplied
     * separately through enumClassesMap_.
     */
    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    override fun attributeTypes(): IntArray = attributeTypes_

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            Grabbable.typeId to GrabbableType::class.java,
        )

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "enabled" to Grabbable.enabledId,
            "type" to Grabbable.typeId,
            "isGrabbed" to Grabbable.isGrabbedId,
            "minHeight" to Grabbable.minHeightId,
            "maxHeight" to Grabbable.maxHeightId,
        )

    /**
     * An unknown attribute name yields null rather than an id.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Unlike attributeTypes_, this marks enabled and isGrabbed as BOOLEAN while type stays INT.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Grabbable.enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            Grabbable.typeId to Pair(RegisteredAttributeType.INT, "type"),
            Grabbable.isGrabbedId to Pair(RegisteredAttributeType.BOOLEAN, "isGrabbed"),
            Grabbable.minHeightId to Pair(RegisteredAttributeType.FLOAT, "minHeight"),
            Grabbable.maxHeightId to Pair(RegisteredAttributeType.FLOAT, "maxHeight"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    public val attributeNames_: Array<String> =
        arrayOf("enabled", "type", "isGrabbed", "minHeight", "maxHeight")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps an id to its storage slot, e.g. minHeightId gives 3, the slot the minHeight
     * FloatAttribute uses; any other id gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          Grabbable.enabledId -> 0
          Grabbable.typeId -> 1
          Grabbable.isGrabbedId -> 2
          Grabbable.minHeightId -> 3
          Grabbable.maxHeightId -> 4
          else -> -1
        }

    public val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    public val typeData: EnumAttributeData = EnumAttributeData(typeId)

    public val isGrabbedData: BooleanAttributeData = BooleanAttributeData(isGrabbedId)

    public val minHeightData: FloatAttributeData = FloatAttributeData(minHeightId)

    public val maxHeightData: FloatAttributeData = FloatAttributeData(maxHeightId)
  }

  var enabled: Boolean by
      BooleanAttribute(Grabbable.enabledId, this, 0, enabled)

  var type: GrabbableType by
      EnumAttribute(Grabbable.typeId, this, 1, GrabbableType::class.java, type)

  var isGrabbed: Boolean by
      BooleanAttribute(Grabbable.isGrabbedId, this, 2, isGrabbed)

  // The defaults of -Float.MAX_VALUE and Float.MAX_VALUE leave height effectively unlimited unless
  // set.
  var minHeight: Float by
      FloatAttribute(Grabbable.minHeightId, this, 3, minHeight)

  var maxHeight: Float by
      FloatAttribute(Grabbable.maxHeightId, this, 4, maxHeight)
}
