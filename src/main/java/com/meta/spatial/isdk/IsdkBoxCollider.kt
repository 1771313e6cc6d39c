/*
 * Keeps a box collider's size and offset as two Vector3 attributes of a component, with defaults
 * of 0.1 on each axis for size and zero for offset. Each instance lays out two attribute slots and
 * binds each property to one slot through a delegate. The companion registers the component and
 * attribute ids by name with SpatialIdRegistry and answers lookups from id, name or string to
 * slot, type and metadata. The companion's arrays and maps all list size before offset, so that
 * order must keep matching the slot numbers 0 and 1.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class IsdkBoxCollider @JvmOverloads constructor(size: Vector3 = Vector3(x = 0.1f, y = 0.1f, z = 0.1f), offset: Vector3 = Vector3(x = 0.0f, y = 0.0f, z = 0.0f)) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching
    init {
          // The slot count 2 matches attributeCount() and the indices 0 and 1 passed to the two
          // delegates below.
          initLayout(2)
    }

// Attributes
      var size: Vector3 by Vector3Attribute ( sizeId, this, 0, size )

      var offset: Vector3 by Vector3Attribute ( offsetId, this, 1, offset )

            

    override fun typeID(): Int {
        return id
    }

    override fun companion(): ComponentCompanion {
      return Companion
    }

    override fun companionUnsafe(): ComponentCompanion {
      return Companion
    }

    companion object : ComponentCompanion {
      override val id: Int = SpatialIdRegistry.component("IsdkBoxCollider")
      
      val sizeId: Int = SpatialIdRegistry.attribute("IsdkBoxCollider", "size")
          val offsetId: Int = SpatialIdRegistry.attribute("IsdkBoxCollider", "offset")
          

      /**
       * The third entry is 6 for two Vector3 attributes, against 1 for the single Float in
       * IsdkCurvedPanel, so each Vector3 counts three in that place.
       */
      val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)
      val attributeKeys_: IntArray = intArrayOf(sizeId, offsetId)
      val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal)
      val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
      val keyStringToKeyIntMap_: Map<String, Int> = mapOf("size" to sizeId, "offset" to offsetId)
      val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        sizeId to Pair<RegisteredAttributeType, String>(RegisteredAttributeType.VECTOR3, "size"),
        offsetId to Pair<RegisteredAttributeType, String>(RegisteredAttributeType.VECTOR3, "offset")
      )
      override val createDefaultInstance: () -> IsdkBoxCollider = { IsdkBoxCollider() }

      val attributeNames_: Array<String> = arrayOf("size", "offset")

      override fun attributeNames(): Array<String> {
        return attributeNames_
      }

      /**
       * Returns the slot index each delegate was given, and -1 for any id this component does not
       * have.
       */
      override fun keyToIndex(key: Int): Int {
        if (key == sizeId) {
          return 0
        } else if (key == offsetId) {
          return 1
        }
        return -1
      }

      override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
      override fun attributeKeys(): IntArray = attributeKeys_
      override fun attributeTypes(): IntArray = attributeTypes_
      override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
      override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
      override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
      override fun attributeCount(): Int = 2

val sizeData = Vector3AttributeData(sizeId)

        
  val offsetData = Vector3AttributeData(offsetId)

        

    }
}
