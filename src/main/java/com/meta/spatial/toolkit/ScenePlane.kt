/*
 * Defines the ScenePlane component, which holds a plane's name and type as strings and its offset
 * and extents as Vector3 values. The companion registers the component and attribute ids and
 * describes each attribute's key, slot index and primitive type. The property delegates below read
 * and write those slots.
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
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

class ScenePlane
/**
 * JvmOverloads gives Java callers constructor overloads that fill in these defaults: empty strings
 * and zero vectors.
 */
@JvmOverloads
constructor(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0f, 0f, 0f),
    extents: Vector3 = Vector3(0f, 0f, 0f)
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("ScenePlane")

    val nameId = SpatialIdRegistry.attribute("ScenePlane", "name")
    val typeId = SpatialIdRegistry.attribute("ScenePlane", "type")
    val offsetId = SpatialIdRegistry.attribute("ScenePlane", "offset")
    val extentsId = SpatialIdRegistry.attribute("ScenePlane", "extents")
    val attributeNames_ = arrayOf("name", "type", "offset", "extents")
    override fun attributeNames() = attributeNames_
    /**
     * Maps a registered attribute id to its slot, for example offsetId gives 2, and returns -1 for
     * an id not in this component; these slots must match the indices passed to the delegates
     * below.
     */
    override fun keyToIndex(key: Int) =
        when (key) {
          nameId -> 0
          typeId -> 1
          offsetId -> 2
          extentsId -> 3
          else -> -1
        }

    val attributeTypeCounts_ = intArrayOf(0, 0, 6, 2)
    val attributeKeys_ = intArrayOf(nameId, typeId, offsetId, extentsId)
    /**
     * Parallel to attributeKeys_ by position, so entry 2 gives the primitive type of offsetId.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    /**
     * A name not in this map yields null from keyStringToKeyIntMap, since it uses a plain map
     * lookup.
     */
    val keyStringToKeyIntMap_ =
        mapOf("name" to nameId, "type" to typeId, "offset" to offsetId, "extents" to extentsId)

    val attrMetaData_ =
        mapOf(
            nameId to Pair(RegisteredAttributeType.STRING, "name"),
            typeId to Pair(RegisteredAttributeType.STRING, "type"),
            offsetId to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            extentsId to Pair(RegisteredAttributeType.VECTOR3, "extents"))

    override val createDefaultInstance = { ScenePlane() }

    val nameData = StringAttributeData(nameId)
    val typeData = StringAttributeData(typeId)
    val offsetData = Vector3AttributeData(offsetId)
    val extentsData = Vector3AttributeData(extentsId)

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Matches the four entries in each attribute array and the layout size passed to initLayout.
     */
    override fun attributeCount() = 4

    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]
  }

  override var cachable = CB_EnableCaching

  init {
    // Kotlin runs init blocks and property initializers in textual order, so the layout exists
    // before the delegates below are built.
    initLayout(4)
  }

  // The third argument is the slot index from keyToIndex, and the last is the constructor value
  // used as the initial content.
  var name: String by StringAttribute(nameId, this, 0, name)
  var type: String by StringAttribute(typeId, this, 1, type)
  var offset: Vector3 by Vector3Attribute(offsetId, this, 2, offset)
  var extents: Vector3 by Vector3Attribute(extentsId, this, 3, extents)

  override fun typeID() = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
