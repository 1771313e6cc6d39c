/*
 * Defines a component that stores a box as its min and max corners plus a per-axis corner radius,
 * each held as a Vector3 attribute inside a layout built at construction. The companion registers
 * the component id and the three attribute ids by string name. It then describes the layout to the
 * framework through several tables: count, keys, types, names and metadata. All of these tables
 * list the attributes in the same order (min, max, radius), and that order must match the slot
 * indices given to each attribute.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class RoundedBox
/**
 * JvmOverloads gives Java callers constructors that omit trailing arguments; with none given the
 * box spans (0, 0, 0) to (1, 1, 1) with radius 0.1 on each axis.
 */
@JvmOverloads
constructor(
    min: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    max: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
    radius: Vector3 = Vector3(0.1f, 0.1f, 0.1f),
) : ComponentBase() {

  // Each instance starts from the global caching setting and may change it for this instance
  // only.
  override var cachable = CB_EnableCaching

  // The layout must exist before the attributes are created.
  init {
    initLayout(attributeCount())
  }

  // The third argument is the slot index and must equal what keyToIndex returns for minId; max and
  // radius use 1 and 2 the same way.
  private val minAttribute = Vector3Attribute(minId, this, 0, min)

  // Reads and writes of min are delegated to minAttribute, so the value lives in the component's
  // layout slot rather than in a backing field.
  var min: Vector3 by minAttribute

  private val maxAttribute = Vector3Attribute(maxId, this, 1, max)

  var max: Vector3 by maxAttribute

  private val radiusAttribute = Vector3Attribute(radiusId, this, 2, radius)

  var radius: Vector3 by radiusAttribute

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("RoundedBox")

    val minId: Int = SpatialIdRegistry.attribute("RoundedBox", "min")

    val maxId: Int = SpatialIdRegistry.attribute("RoundedBox", "max")

    val radiusId: Int = SpatialIdRegistry.attribute("RoundedBox", "radius")

    override fun attributeCount(): Int = 3

    /**
     * The only non-zero entry is 9 here with three VECTOR3 attributes, while Scale has 3 for one,
     * so this array has to be kept in step with attributeTypes_ when attributes change.
     */
    private val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 9, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    private val attributeKeys_: IntArray = intArrayOf(minId, maxId, radiusId)
    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Maps an attribute key back to the slot it was created with; any key that is not one of this
     * component's three ids yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          minId -> 0
          maxId -> 1
          radiusId -> 2
          else -> -1
        }

    private val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )
    override fun attributeTypes(): IntArray = attributeTypes_

    private val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    private val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("min" to minId, "max" to maxId, "radius" to radiusId)
    /**
     * Looks up an attribute id by its string name, returning null for any name other than min, max
     * or radius.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    private val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            minId to
                Pair(
                    RegisteredAttributeType.VECTOR3,
                    "min",
                ),
            maxId to
                Pair(
                    RegisteredAttributeType.VECTOR3,
                    "max",
                ),
            radiusId to
                Pair(
                    RegisteredAttributeType.VECTOR3,
                    "radius",
                ),
        )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    private val attributeNames_: Array<String> = arrayOf("min", "max", "radius")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Lists Mesh as the component that depends on this one.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    /**
     * Parsed once, when the companion object is initialised.
     */
    val URI: Uri = Uri.parse("mesh://roundedbox")

    /**
     * Builds an instance with all constructor defaults, the unit box with 0.1 radius.
     */
    override val createDefaultInstance: () -> RoundedBox = { RoundedBox() }

    /**
     * Each data object is built from the id registered for the matching attribute.
     */
    val minData: Vector3AttributeData = Vector3AttributeData(minId)
    val maxData: Vector3AttributeData = Vector3AttributeData(maxId)
    val radiusData: Vector3AttributeData = Vector3AttributeData(radiusId)
  }
}
