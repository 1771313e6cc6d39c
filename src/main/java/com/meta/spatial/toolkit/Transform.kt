/*
 * Defines the component that stores an entity's pose as its single attribute, registered as
 * "transform" under the "Transform" component id. The companion holds the schema tables that the
 * base class queries: the key, its POSE type, its name and the name-to-key map, all built once
 * from transformId. Each instance calls initLayout(1) and exposes the pose through a PoseAttribute
 * delegate bound to index 0, the index keyToIndex gives for transformId. The build helper runs a
 * TransformBuilder block and returns whatever that builder's build produces.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * Component holding the pose of its entity.
 *
 * @param transform The pose of the entity
 */
class Transform(transform: Pose = Pose()) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("Transform")
    val transformId = SpatialIdRegistry.attribute("Transform", "transform")

    val attributeTypeCounts_ = intArrayOf(0, 0, 7, 0)
    val attributeKeys_ = intArrayOf(transformId)
    val attributeTypes_ = intArrayOf(AttributePrimitive.POSE.ordinal)
    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("transform" to transformId)
    val attrMetaData_ =
        mapOf(transformId to Pair(RegisteredAttributeType.POSE, "transform"))
    val attributeNames_ = arrayOf("transform")

    override val createDefaultInstance: () -> Transform = {
      Transform()
    }

    /**
     * Being inline, the configuration lambda is inlined at each call site, and the result comes
     * from the builder rather than from this companion.
     */
    inline fun build(init: TransformBuilder.() -> Unit): Transform {
      val builder = TransformBuilder()
      builder.init()
      return builder.build()
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun attributeNames(): Array<String> = attributeNames_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_.get(keyString)

    override fun attributeCount(): Int = 1

    override fun keyToIndex(key: Int): Int =
        when (key) {
          transformId -> 0

          else -> -1
        }

    val transformData = PoseAttributeData(transformId)
  }

  init {
    initLayout(1)
  }

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  /**
   * The constructor argument is the delegate's starting value, and index 0 must stay in step with
   * keyToIndex and initLayout(1).
   */
  var transform: Pose by PoseAttribute(transformId, this, 0, transform)
}
