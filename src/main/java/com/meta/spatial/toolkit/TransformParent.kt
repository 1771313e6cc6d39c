/*
 * Defines a component that links an entity to a parent entity, optionally naming a node of that
 * parent by index or by name. A new instance defaults to the null entity, index -1 and an empty
 * name. The companion builds, once per type, the registry ids and the parallel attribute tables
 * (keys, primitive types, names, metadata) that the ComponentBase machinery reads through the
 * ComponentCompanion overrides. The three delegated properties read and write layout slots 0, 1
 * and 2, so the slot order in attributeKeys_, attributeTypes_, attributeNames_, keyToIndex and the
 * delegates must stay identical.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

/**
 * Component that sets a parenting relationship between entities
 *
 * @property entity The entity to parent under
 * @property nodeIndex The index of the node to parent under
 * @property nodeName The name of the node to parent under
 */
class TransformParent
/**
 * Generates Java constructor overloads so Java callers can omit trailing defaults, for example by
 * passing only an entity.
 */
@JvmOverloads
constructor(
    entity: Entity = Entity.nullEntity(),
    nodeIndex: Int = -1,
    nodeName: String = "",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  init {
    // Reserves three attribute slots, matching attributeCount(); it is declared before the
    // delegated properties, so it runs before they are constructed.
    initLayout(3)
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("TransformParent")

    override val createDefaultInstance: () -> TransformParent = { TransformParent() }

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Converts a registry attribute id to its slot, so nodeNameId gives 2; any id that does not
     * belong to this component gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          entityId -> 0
          nodeIndexId -> 1
          nodeNameId -> 2
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 3

    val entityId: Int = SpatialIdRegistry.attribute("TransformParent", "entity")
    val nodeIndexId: Int = SpatialIdRegistry.attribute("TransformParent", "nodeIndex")
    val nodeNameId: Int = SpatialIdRegistry.attribute("TransformParent", "nodeName")

    val entityData = EntityAttributeData(entityId)
    val nodeIndexData = IntAttributeData(nodeIndexId)
    val nodeNameData = StringAttributeData(nodeNameId)

    /**
     * Four counts whose sum, 1+1+0+1 = 3, equals attributeCount().
     */
    val attributeTypeCounts_ = intArrayOf(1, 1, 0, 1)
    val attributeKeys_ = intArrayOf(entityId, nodeIndexId, nodeNameId)
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * Backs keyStringToKeyIntMap(), so an unknown name such as "parent" yields null rather than an
     * id.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "entity" to entityId,
            "nodeIndex" to nodeIndexId,
            "nodeName" to nodeNameId,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            entityId to
                Pair(RegisteredAttributeType.ENTITY, "entity"),
            nodeIndexId to
                Pair(RegisteredAttributeType.INT, "nodeIndex"),
            nodeNameId to
                Pair(RegisteredAttributeType.STRING, "nodeName"),
        )

    val attributeNames_ = arrayOf("entity", "nodeIndex", "nodeName")
  }

  // Index 0 here must agree with attributeKeys_[0] and keyToIndex(entityId); the constructor
  // argument becomes the initial value.
  var entity: Entity by EntityAttribute(attributeKeys_[0], this, 0, entity)
  var nodeIndex: Int by IntAttribute(attributeKeys_[1], this, 1, nodeIndex)
  var nodeName: String by StringAttribute(attributeKeys_[2], this, 2, nodeName)

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
