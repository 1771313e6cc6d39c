/*
 * Component holding a single Vector2 panel size, defaulting to 0.75 by 1.0. Its companion
 * registers the component id and the dimensions attribute id by name with SpatialIdRegistry, then
 * exposes the tables the component framework reads through the overrides: keys, primitive types,
 * names, metadata and name-to-key lookup. These tables describe the same single attribute, so
 * adding an attribute means extending every one of them, the layout size and attributeCount
 * together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/** Defines the dimensions of a [Panel] as a [Vector2] */
public class PanelDimensions(dimensions: Vector2 = Vector2(0.75f, 1.0f)) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves one attribute slot, matching attributeCount.
    initLayout(1)
  }

  /**
   * Stored in slot 0, the index keyToIndex reports for dimensionsId.
   */
  public var dimensions: Vector2 by Vector2Attribute(dimensionsId, this, 0, dimensions)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  public companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("PanelDimensions")

    public val dimensionsId: Int = SpatialIdRegistry.attribute("PanelDimensions", "dimensions")

    // Attribute counts per primitive storage type
    public val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)

    /**
     * Parallel to attributeTypes_ and attributeNames_: position 0 in each describes dimensions.
     */
    public val attributeKeys_: IntArray = intArrayOf(dimensionsId)

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR2.ordinal)

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf("dimensions" to dimensionsId)

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(dimensionsId to Pair(RegisteredAttributeType.VECTOR2, "dimensions"))

    public val attributeNames_: Array<String> = arrayOf("dimensions")

    /**
     * Builds an instance with the 0.75 by 1.0 default.
     */
    override val createDefaultInstance: () -> PanelDimensions = { PanelDimensions() }

    public val dimensionsData: Vector2AttributeData = Vector2AttributeData(dimensionsId)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Any key other than dimensionsId gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == dimensionsId) {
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

    /**
     * Unknown names give null rather than an error.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeCount(): Int {
      return 1
    }
  }
}
