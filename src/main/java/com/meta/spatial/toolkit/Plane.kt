package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Plane
@JvmOverloads
constructor(
    width: Float = 1f,
    depth: Float = 1f,
) : ComponentBase() {
  override var cachable = CB_EnableCaching
  init {
    // Reserves two attribute slots, which must match attributeCount() and the two FloatAttribute
    // delegates below.
    initLayout(2)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Plane")

    val widthId: Int = SpatialIdRegistry.attribute("Plane", "width")
    val depthId: Int = SpatialIdRegistry.attribute("Plane", "depth")

    /**
     * The single 2 matches the two FLOAT entries in attributeTypes_ and attributeKeys_; if you add
     * an attribute, update these arrays together.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)
    val attributeKeys_: IntArray = intArrayOf(widthId, depthId)

    @Suppress("AutoboxingStateCreation")
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("width" to widthId, "depth" to depthId)

    @Suppress("AutoboxingStateCreation")
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            widthId to (RegisteredAttributeType.FLOAT to "width"),
            depthId to (RegisteredAttributeType.FLOAT to "depth"))

    val attributeNames_: Array<String> = arrayOf("width", "depth")
    val URI: Uri = Uri.parse("mesh://plane")
    /**
     * Maps an attribute key to its slot, matching the FloatAttribute indices: keyToIndex(widthId)
     * is 0 and keyToIndex(depthId) is 1. Any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          widthId -> 0
          depthId -> 1
          else -> -1
        }

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Declares Mesh as the one dependent component of Plane.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    /**
     * Builds a 1 by 1 plane from the constructor defaults.
     */
    override val createDefaultInstance: () -> Plane = { Plane() }

    val widthData: FloatAttributeData = FloatAttributeData(widthId)
    val depthData: FloatAttributeData = FloatAttributeData(depthId)

    override fun attributeCount(): Int = 2
  }

  // Slot 0 holds width, and its starting value is the constructor argument; depth uses slot 1 in
  // the same way.
  var width: Float by FloatAttribute(widthId, this, 0, width)
  var depth: Float by FloatAttribute(depthId, this, 1, depth)
}
