/*
 * Keeps a curved panel's field of view as one Float attribute of a component, defaulting to 90.
 * The instance lays out a single slot and binds fieldOfView to slot 0 through a delegate. The
 * companion registers the component and attribute ids by name with SpatialIdRegistry and serves
 * the id, name, type and metadata tables that map between them.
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

/**
 * The 90.0f default is the value createDefaultInstance produces.
 */
class IsdkCurvedPanel(fieldOfView: Float = 90.0f) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching
    init {
          // One slot, matching attributeCount() and the index 0 given to the fieldOfView delegate.
          initLayout(1)
    }

// Attributes
      var fieldOfView: Float by FloatAttribute ( fieldOfViewId, this, 0, fieldOfView )

            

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
      override val id: Int = SpatialIdRegistry.component("IsdkCurvedPanel")
      
      val fieldOfViewId: Int = SpatialIdRegistry.attribute("IsdkCurvedPanel", "fieldOfView")
          

      /**
       * Only the third entry is nonzero: 1 for the single Float, where IsdkBoxCollider's two
       * Vector3 attributes give 6.
       */
      val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)
      val attributeKeys_: IntArray = intArrayOf(fieldOfViewId)
      val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)
      val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
      val keyStringToKeyIntMap_: Map<String, Int> = mapOf("fieldOfView" to fieldOfViewId)
      val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        fieldOfViewId to Pair<RegisteredAttributeType, String>(RegisteredAttributeType.FLOAT, "fieldOfView")
      )
      override val createDefaultInstance: () -> IsdkCurvedPanel = { IsdkCurvedPanel() }

      val attributeNames_: Array<String> = arrayOf("fieldOfView")

      override fun attributeNames(): Array<String> {
        return attributeNames_
      }

      /**
       * Maps the registered fieldOfView id to slot 0; -1 marks any id this component does not
       * have.
       */
      override fun keyToIndex(key: Int): Int {
        if (key == fieldOfViewId) {
          return 0
        }
        return -1
      }

      override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
      override fun attributeKeys(): IntArray = attributeKeys_
      override fun attributeTypes(): IntArray = attributeTypes_
      override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
      override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
      override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
      override fun attributeCount(): Int = 1

val fieldOfViewData = FloatAttributeData(fieldOfViewId)

        

    }
}
