/*
 * Declares an entity component holding a count of entries plus two integer maps, one mapping an
 * index to a material index and one mapping the same index to a packed color value. Each attribute
 * is registered by name with SpatialIdRegistry. The delegates, the companion's parallel arrays and
 * keyToIndex all use one slot order: colors at 0, materials at 1, size at 2.
 * MeshMaterialOverridesSystem reads indices 0 through size minus one from both maps.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * Experimental component holding per-index material and color overrides for a mesh.
 */
class MeshMaterialOverrides(size: Int = 0) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * initLayout runs with the attribute count before the delegates below are built, because Kotlin
   * runs init blocks and property initializers in declaration order.
   */
  init {initLayout(_attributeCount)
  }
  /**
   * The third argument is the attribute slot, and it must match what keyToIndex returns for the
   * same id.
   */
  private val colorsDelegate = ExperimentalMapAttribute<Int, Int>(colorsId, this, 0)
  private val materialsDelegate = ExperimentalMapAttribute<Int, Int>(materialsId, this, 1)
  /**
   * Size is stored apart from the two maps and is not updated when they change. It starts at the
   * constructor argument and decides how many indices the system applies.
   */
  private val sizeDelegate = IntAttribute(sizeId, this, 2, size)
  var colors: MapDelegate<Int, Int> by colorsDelegate
  var materials: MapDelegate<Int, Int> by materialsDelegate
  var size: Int by sizeDelegate
  override fun typeID(): Int { return id }
  override fun companion(): ComponentCompanion { return MeshMaterialOverrides }
  override fun companionUnsafe(): ComponentCompanion { return MeshMaterialOverrides }
  companion object : ComponentCompanion {
    /**
     * This must equal the length of attributeKeys_, attributeTypes_ and attributeNames_.
     */
    const val _attributeCount = 3
    override fun attributeCount(): Int { return _attributeCount }
    override val id = SpatialIdRegistry.component("MeshMaterialOverrides")
    val colorsId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "colors")
    val materialsId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "materials")
    val sizeId = SpatialIdRegistry.attribute("MeshMaterialOverrides", "size")
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 2)
    val attributeKeys_: IntArray = intArrayOf(colorsId, materialsId, sizeId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.MAP.ordinal, AttributePrimitive.MAP.ordinal, AttributePrimitive.INT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("colors" to colorsId, "materials" to materialsId, "size" to sizeId)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(colorsId to Pair(RegisteredAttributeType.MAP, "colors"), materialsId to Pair(RegisteredAttributeType.MAP, "materials"), sizeId to Pair(RegisteredAttributeType.INT, "size"))
    val attributeNames_: Array<String> = arrayOf("colors", "materials", "size")
    /**
     * The default instance has size 0, so the system applies nothing until size is raised.
     */
    override val createDefaultInstance: () -> MeshMaterialOverrides = { MeshMaterialOverrides() }
    override fun attributeNames(): Array<String> { return attributeNames_ }
    /**
     * Maps a registry attribute id to its slot, for example sizeId to 2. Any id that is not one of
     * this component's attributes gives -1.
     */
    override fun keyToIndex(key: Int): Int = when {
      key == colorsId -> 0
      key == materialsId -> 1
      key == sizeId -> 2
      else -> -1
    }

    override fun attributeTypeCounts(): IntArray { return attributeTypeCounts_ }
    override fun attributeKeys(): IntArray { return attributeKeys_ }
    override fun attributeTypes(): IntArray { return attributeTypes_ }
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> { return attrMetaData_ }
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> { return enumClassesMap_ }
    /**
     * A name that is not in the map returns null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? { return keyStringToKeyIntMap_[keyString] }
    val colorsData = ExperimentalMapAttributeData<Int, Int>(colorsId)
    val materialsData = ExperimentalMapAttributeData<Int, Int>(materialsId)
    val sizeData = IntAttributeData(sizeId)
  }
}
