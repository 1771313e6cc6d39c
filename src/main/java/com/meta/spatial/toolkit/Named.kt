/*
 * Defines an entity component that carries a single string name. The name is stored as a delegated
 * attribute in slot 0 and defaults to "n/a" both in the constructor and in createDefaultInstance.
 * The companion object registers the component and attribute ids. It also exposes the layout
 * metadata, the name-to-id lookup and the id-to-slot mapping that the component system queries.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class Named(
    name: String = "n/a",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves one slot, used by the name delegate at index 0. attributeCount reports the same
    // number, so the two change together.
    initLayout(1)
  }

  var name: String by StringAttribute(nameId, this, 0, name)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Named
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Named
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Named")
    val nameId: Int = SpatialIdRegistry.attribute("Named", "name")
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)
    val attributeKeys_: IntArray = intArrayOf(nameId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.STRING.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("name" to nameId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(nameId to Pair(RegisteredAttributeType.STRING, "name"))
    val attributeNames_: Array<String> = arrayOf("name")
    /**
     * Uses the same "n/a" default as the constructor, so a default-built instance and one built
     * with no arguments start with the same name.
     */
    override val createDefaultInstance: () -> Named = {
      Named(
          name = "n/a",
      )
    }
    val nameData = StringAttributeData(nameId)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /** Maps an attribute id to its slot in the component layout, or -1 if unknown. */
    override fun keyToIndex(key: Int): Int {
      // Only nameId maps to slot 0. Any other id, including the ids of other components, yields
      // -1.
      if (key == nameId) {
        return 0
      }
      return -1
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      // Lookup is by exact string, so only "name" resolves to nameId, and any other key, including
      // one that differs only in case, gives null.
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeCount(): Int {
      return 1
    }
  }
}
