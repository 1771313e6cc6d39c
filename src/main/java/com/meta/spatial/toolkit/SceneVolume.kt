/*
 * Defines a scene component that carries a name, a type string and two Vector3 values, offset and
 * extents, each stored as a registered attribute. The companion gets the component and attribute
 * ids from SpatialIdRegistry. It also exposes parallel tables of keys, primitive types, names and
 * metadata that describe the four attributes in one fixed order. Each instance lays out four slots
 * in init, then binds every property to a delegate that reads and writes the slot whose index
 * matches that order, seeded with the constructor argument.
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

/** Represents a volume within the scene */
class SceneVolume
@JvmOverloads
constructor(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    extents: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {
  companion object : ComponentCompanion {
    /**
     * All ids are resolved once, when the companion is first initialized, by looking up the
     * component and attribute name strings in the registry.
     */
    override val id: Int = SpatialIdRegistry.component("SceneVolume")
    val nameId: Int = SpatialIdRegistry.attribute("SceneVolume", "name")
    val typeId: Int = SpatialIdRegistry.attribute("SceneVolume", "type")
    val offsetId: Int = SpatialIdRegistry.attribute("SceneVolume", "offset")
    val extentsId: Int = SpatialIdRegistry.attribute("SceneVolume", "extents")

    val attributeTypeCounts_: IntArray =
        IntArray(4).apply {
          this[2] = 6
          this[3] = 2
        }

    /**
     * Entries 0 to 3 here, in attributeTypes_ and attributeNames_, in keyToIndex and in the slot
     * passed to each delegate must all name the same attribute; reordering one without the others
     * would pair a key with the wrong type or slot.
     */
    val attributeKeys_: IntArray =
        IntArray(4).apply {
          this[0] = nameId
          this[1] = typeId
          this[2] = offsetId
          this[3] = extentsId
        }

    val attributeTypes_: IntArray =
        IntArray(4).apply {
          this[0] = AttributePrimitive.STRING.ordinal
          this[1] = AttributePrimitive.STRING.ordinal
          this[2] = AttributePrimitive.VECTOR3.ordinal
          this[3] = AttributePrimitive.VECTOR3.ordinal
        }

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "name" to nameId,
            "type" to typeId,
            "offset" to offsetId,
            "extents" to extentsId,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            nameId to Pair(RegisteredAttributeType.STRING, "name"),
            typeId to Pair(RegisteredAttributeType.STRING, "type"),
            offsetId to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            extentsId to Pair(RegisteredAttributeType.VECTOR3, "extents"),
        )

    val attributeNames_: Array<String> = arrayOf("name", "type", "offset", "extents")

    override fun attributeCount(): Int = 4

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Linear lookup from a registered attribute key to its slot, e.g. offsetId gives 2, the slot
     * bound to offset below; any key not belonging to this component yields -1.
     */
    override fun keyToIndex(key: Int): Int =
        if (key == nameId) {
          0
        } else if (key == typeId) {
          1
        } else if (key == offsetId) {
          2
        } else if (key == extentsId) {
          3
        } else {
          -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

    override val createDefaultInstance = { SceneVolume() }

    val nameData = StringAttributeData(nameId)
    val typeData = StringAttributeData(typeId)
    val offsetData = Vector3AttributeData(offsetId)
    val extentsData = Vector3AttributeData(extentsId)
  }

  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs initializers in declaration order, so the four-slot layout exists before the
  // attribute delegates below are constructed with their initial values.
  init {
    initLayout(4)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  var name: String by
      StringAttribute(
          nameId,
          this,
          0,
          name,
      )

  var type: String by
      StringAttribute(
          typeId,
          this,
          1,
          type,
      )

  var offset: Vector3 by
      Vector3Attribute(
          offsetId,
          this,
          2,
          offset,
      )

  var extents: Vector3 by
      Vector3Attribute(
          extentsId,
          this,
          3,
          extents,
      )
}
