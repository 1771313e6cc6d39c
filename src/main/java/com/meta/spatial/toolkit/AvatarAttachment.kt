/*
 * Declares a component that holds one string attribute, type, in slot 0 of a one-slot layout. The
 * companion gets the component id and the attribute id from SpatialIdRegistry. It also publishes
 * parallel tables (keys, names, primitive types, metadata, name-to-key lookup and per-primitive
 * counts) that all describe that single slot. keyToIndex maps the registered key back to the slot.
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

/** Represents a component responsible for identifying the associated entity as a custom avatar attachment point. */
class AvatarAttachment(type: String = "") : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * Kotlin runs init blocks and property initializers in declaration order, so the layout is sized
   * to one slot before typeAttribute is built against index 0.
   */
  init { initLayout(1) }
  private val typeAttribute = StringAttribute(typeId, this, 0, type)
  /** Denotes the type of the avatar attachment. */
  var type: String by typeAttribute

  /**
   * All three overrides return values from the same companion object, so every instance reports
   * the one registered component id.
   */
  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion
  companion object: ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("AvatarAttachment")

    override val createDefaultInstance: () -> AvatarAttachment = { AvatarAttachment() }

    val typeId = SpatialIdRegistry.attribute("AvatarAttachment", "type")
    override fun keyToIndex(key: Int): Int {
      when (key) {
        // The 0 returned here must equal the index passed to typeAttribute. Any other key,
        // including keys registered for other components, falls through to -1.
        typeId -> return 0
      }
      return -1
    }

    override fun attributeNames(): Array<String> = attributeNames_
    val typeData: StringAttributeData = StringAttributeData(typeId)

    val attributeNames_ = arrayOf("type")

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    override fun attributeKeys(): IntArray = attributeKeys_
    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
    override fun attributeCount(): Int = 1
    val attributeKeys_: IntArray =
      intArrayOf(
        typeId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
          typeId to Pair(RegisteredAttributeType.STRING, "type"))

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
          "type" to typeId)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        emptyMap()

    /**
     * Holds primitive ordinals in slot order, so entry 0 describes the type attribute.
     */
    val attributeTypes_: IntArray =
      intArrayOf(
        AttributePrimitive.STRING.ordinal,
      )

    /**
     * Has four entries whose total, 1, equals attributeCount. The single string attribute is
     * counted in the fourth position.
     */
    val attributeTypeCounts_: IntArray =
      intArrayOf(
        0,
        0,
        0,
        1  ,
      )
  }
}
