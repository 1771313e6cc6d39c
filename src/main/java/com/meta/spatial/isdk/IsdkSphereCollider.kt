/*
 * Declares an entity component holding one float attribute, the sphere radius, which defaults to
 * 0.05. The companion registers the component and attribute ids with SpatialIdRegistry. It also
 * exposes parallel tables that describe that single attribute: keys, types, names and metadata.
 * The instance property reads and writes slot 0 of the layout reserved in init.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class IsdkSphereCollider(radius: Float = 0.05f) : ComponentBase() {
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = IsdkSphereCollider

  override fun companionUnsafe(): ComponentCompanion = IsdkSphereCollider

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("IsdkSphereCollider")
    val radiusId: Int = SpatialIdRegistry.attribute("IsdkSphereCollider", "radius")

    override val createDefaultInstance: () -> IsdkSphereCollider = {
      IsdkSphereCollider()
    }
    override fun attributeCount(): Int = 1

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun attributeNames(): Array<String> = attributeNames_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Maps the registered radius key to slot 0, and any other key to -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          radiusId -> 0
          else -> -1
        }

    /**
     * Only the third entry is nonzero, matching the single FLOAT attribute.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)

    val attributeKeys_ = intArrayOf(radiusId)

    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)

    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val attrMetaData_ = mapOf(radiusId to Pair(RegisteredAttributeType.FLOAT, "radius"))

    val keyStringToKeyIntMap_ = mapOf("radius" to radiusId)

    val attributeNames_ = arrayOf("radius")

    val radiusData: FloatAttributeData = FloatAttributeData(radiusId)
  }

  init {
    // Reserves one attribute slot, the index that the radius delegate uses.
    initLayout(1)
  }

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Backed by slot 0 under radiusId, with the constructor argument as its initial value.
   */
  var radius: Float by FloatAttribute(radiusId, this, 0, radius)
}
