/*
 * Defines a component that stores a quad's lower-left and upper-right corners as two registered
 * Vector2 attributes. The companion object registers the component and attribute ids by name with
 * SpatialIdRegistry and serves the lookup tables for those attributes: keys, types, names and
 * metadata. It also names Mesh as a dependent component.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * A component providing quad geometry for the [Mesh] component.
 *
 * The [min] attribute is the lower-left corner, [max] is the upper-right corner.
 */
class Quad
@JvmOverloads
constructor(min: Vector2 = Vector2(0f, 0f), max: Vector2 = Vector2(1f, 1f)) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // The layout holds two slots, one per attribute; the delegates below address them as slot 0
    // and slot 1.
    initLayout(2)
  }

  // The slot index passed here must match what keyToIndex returns for the same id: 0 for min, 1
  // for max.
  var min: Vector2 by Vector2Attribute(minId, this, 0, min)
  var max: Vector2 by Vector2Attribute(maxId, this, 1, max)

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
    override val id: Int = SpatialIdRegistry.component("Quad")
    val minId: Int = SpatialIdRegistry.attribute("Quad", "min")
    val maxId: Int = SpatialIdRegistry.attribute("Quad", "max")
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)
    /**
     * Key order here must match attributeTypes_, attributeNames_ and the slot indices, because
     * entries at the same position describe the same attribute.
     */
    val attributeKeys_: IntArray = intArrayOf(minId, maxId)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("min" to minId, "max" to maxId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            minId to Pair(RegisteredAttributeType.VECTOR2, "min"),
            maxId to Pair(RegisteredAttributeType.VECTOR2, "max"))
    val attributeNames_: Array<String> = arrayOf("min", "max")

    /** The URI for the quad mesh attribute: "mesh://quad" */
    val URI: Uri = Uri.parse("mesh://quad")

    /**
     * The default instance uses the constructor defaults, so it spans (0,0) to (1,1).
     */
    override val createDefaultInstance: () -> Quad = { Quad() }

    val minData: Vector2AttributeData = Vector2AttributeData(minId)
    val maxData: Vector2AttributeData = Vector2AttributeData(maxId)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Any id other than minId or maxId, including an id from another component, maps to -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == minId) {
        return 0
      }
      if (key == maxId) {
        return 1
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
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Mesh.id is listed here because this component supplies geometry to Mesh.
     */
    override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }

    /**
     * This count must stay equal to the layout size passed to initLayout and to the length of
     * attributeKeys_.
     */
    override fun attributeCount(): Int {
      return 2
    }
  }
}
