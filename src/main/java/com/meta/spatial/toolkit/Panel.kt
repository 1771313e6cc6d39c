/*
 * Declares an ECS component with two integer-backed attributes, a registration id and a
 * MeshCollision mode, plus a companion that describes them to the component system. The companion
 * registers ids for the component and for each attribute. It then builds parallel tables (keys,
 * primitive types, metadata and names) whose shared order fixes each attribute's slot: index 0 for
 * the registration id and 1 for hittable. The delegated properties read and write those same
 * slots, so the tables, keyToIndex and the delegate indices must change together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Panel @JvmOverloads constructor(
    panelRegistrationId: Int = 0,
    hittable: MeshCollision = MeshCollision.LineTest
) : ComponentBase() {

  override var cachable = CB_EnableCaching

  /**
   * Kotlin runs initializers in declaration order, so this runs before the delegated properties
   * below and the two-slot layout exists when the delegates are created.
   */
  init {
    initLayout(2)
  }

  companion object : ComponentCompanion {
    override val id = SpatialIdRegistry.component("Panel")
    val panelRegistrationIdId = SpatialIdRegistry.attribute("Panel", "panelRegistrationId")
    val hittableId = SpatialIdRegistry.attribute("Panel", "hittable")

    val attributeTypeCounts_ = intArrayOf(2, 0, 0, 0)
    val attributeKeys_ = intArrayOf(panelRegistrationIdId, hittableId)
    /**
     * Both attributes are declared with the INT primitive, the enum hittable included.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    val enumClassesMap_ = mapOf(attributeKeys_[1] to MeshCollision::class.java)

    /**
     * String lookup uses "panel", not the property name, for the registration id; any other string
     * yields null.
     */
    val keyStringToKeyIntMap_ = mapOf("panel" to attributeKeys_[0], "hittable" to attributeKeys_[1])
    val attrMetaData_ =
        mapOf(
            attributeKeys_[0] to Pair(RegisteredAttributeType.INT, "panel"),
            attributeKeys_[1] to Pair(RegisteredAttributeType.INT, "hittable"),
        )
    /**
     * mapOf keeps insertion order, so the names come out as ["panel", "hittable"], aligned with
     * attributeKeys_.
     */
    val attributeNames_ = attrMetaData_.map { it.value.second }.toTypedArray()
    override fun attributeNames() = attributeNames_

    /**
     * Returns the slot for a registered key, and -1 for the key of any other attribute or
     * component.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == panelRegistrationIdId) {
        return 0
      }
      if (key == hittableId) {
        return 1
      }
      return -1
    }

    override val createDefaultInstance = { Panel() }

    val panelRegistrationIdData = IntAttributeData(panelRegistrationIdId)
    val hittableData = EnumAttributeData(hittableId)

    override fun attributeCount() = 2

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }

  var panelRegistrationId: Int by IntAttribute(panelRegistrationIdId, this, 0, panelRegistrationId)
  var hittable: MeshCollision by EnumAttribute(hittableId, this, 1, MeshCollision::class.java,
      hittable)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Panel
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }
}
