/*
 * Defines GLXFRoot, an entity component that stores one entity reference, rootEntity. Its
 * companion registers the component and attribute ids with SpatialIdRegistry when it initializes.
 * It also exposes parallel tables of keys, types, names and metadata for the component system to
 * query, and index 0 in each refers to rootEntity. The property delegate reads and writes slot 0,
 * which initLayout(1) sizes. Adding an attribute therefore means updating the layout count, every
 * table, keyToIndex and attributeCount together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class GLXFRoot(rootEntity: Entity = Entity.nullEntity()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    initLayout(1)
  }

  /**
   * Slot 0 is the index keyToIndex returns for rootEntityId; the constructor argument supplies the
   * initial value.
   */
  var rootEntity: Entity by EntityAttribute(rootEntityId, this, 0, rootEntity)

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  override fun typeID(): Int {
    return id
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("GLXFRoot")

    val rootEntityId: Int = SpatialIdRegistry.attribute("GLXFRoot", "rootEntity")

    /**
     * The counts sum to one, matching attributeCount and initLayout(1).
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)

    val attributeKeys_: IntArray = intArrayOf(rootEntityId)

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.ENTITY.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "rootEntity" to rootEntityId,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            rootEntityId to
                Pair(RegisteredAttributeType.ENTITY, "rootEntity")
        )

    val attributeNames_: Array<String> =
        arrayOf(
            "rootEntity",
        )

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Any key not belonging to this component maps to -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        rootEntityId -> return 0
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
      return keyStringToKeyIntMap_.get(keyString)
    }

    override fun attributeCount(): Int {
      return 1
    }

    /**
     * Default instances point at Entity.nullEntity(), the constructor's default.
     */
    override val createDefaultInstance: () -> GLXFRoot = { GLXFRoot() }

    val rootEntityData: EntityAttributeData = EntityAttributeData(rootEntityId)
  }
}
