/*
 * Declares a box component described by two Vector3 attributes, min and max, stored in a
 * ComponentBase layout. The companion lists their ids, types, names and slot positions in one
 * fixed order, and each instance runs initLayout before building the two delegates that back the
 * public properties. The companion also reports Mesh as a dependent component and exposes a fixed
 * mesh URI.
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

class Box
@JvmOverloads
constructor(
    min: Vector3 = Vector3(0f, 0f, 0f),
    max: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Box")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * minId maps to slot 0 and maxId to slot 1, matching the indices given to minDelegate and
     * maxDelegate; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      return if (key == Box.minId) {
        0
      } else if (key == Box.maxId) {
        1
      } else {
        -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * The default instance has both corners at the origin, so its extent is zero along every axis
     * until min and max are set.
     */
    override val createDefaultInstance: () -> Box = { Box() }

    val minId: Int = SpatialIdRegistry.attribute("Box", "min")

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData():
        Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val maxId: Int = SpatialIdRegistry.attribute("Box", "max")

    override fun attributeCount(): Int = 2

    /**
     * Reports Mesh's component id as the single dependent of Box.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    /**
     * Parsed once when the companion is initialized and shared by all callers.
     */
    val URI: Uri = Uri.parse("mesh://box")

    /**
     * Six matches two Vector3 attributes at three components each, counted in the same entry that
     * holds BlendedAnimation's single float.
     */
    private val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)

    private val attributeKeys_: IntArray = intArrayOf(minId, maxId)

    private val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal)

    /**
     * Empty because neither attribute is an enum.
     */
    private val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    private val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("min" to Box.minId, "max" to Box.maxId)

    private val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Box.minId to Pair(RegisteredAttributeType.VECTOR3, "min"),
            Box.maxId to Pair(RegisteredAttributeType.VECTOR3, "max"),
        )

    private val attributeNames_: Array<String> = arrayOf("min", "max")

    val minData: Vector3AttributeData = Vector3AttributeData(minId)

    val maxData: Vector3AttributeData = Vector3AttributeData(maxId)
  }

  override var cachable: Boolean = CB_EnableCaching

  // The layout must exist before the attribute delegates are created.
  init {
    // Two slots, matching attributeCount and the delegate indices 0 and 1.
    initLayout(2)
  }

  // Each corner starts from its constructor argument and is bound to its own slot in the layout.
  private val minDelegate = Vector3Attribute(Box.minId, this, 0, min)
  private val maxDelegate = Vector3Attribute(Box.maxId, this, 1, max)

  var min: Vector3 by minDelegate

  var max: Vector3 by maxDelegate

  override fun typeID(): Int = Box.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
