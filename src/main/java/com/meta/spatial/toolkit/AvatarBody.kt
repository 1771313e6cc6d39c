/*
 * Declares a component with five attributes: four entity references (head, leftHand, rightHand,
 * root) in slots 0 to 3 and the isPlayerControlled flag in slot 4. Each property delegates to an
 * attribute object bound to its slot. The companion publishes parallel arrays of keys, names and
 * primitive types, plus metadata and name-to-key maps, all following that slot order. keyToIndex
 * turns a registered key into its slot. Adding or reordering an attribute therefore means changing
 * the constructor index, every table, keyToIndex and attributeCount together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/** Links the head, hand and root entities that make up an avatar's body. */
class AvatarBody @JvmOverloads constructor(head: Entity = Entity.nullEntity(), leftHand: Entity = Entity.nullEntity(), rightHand: Entity = Entity.nullEntity(), root: Entity = Entity.nullEntity(), isPlayerControlled: Boolean = false) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * initLayout(5) runs before the five attribute objects below because Kotlin executes init blocks
   * and property initializers in source order. Indexes 0 through 4 then fill that layout.
   */
  init { initLayout(5) }
  private val headAttribute = EntityAttribute(headId, this, 0, head)
  private val leftHandAttribute = EntityAttribute(leftHandId, this, 1, leftHand)
  private val rightHandAttribute = EntityAttribute(rightHandId, this, 2, rightHand)
  private val rootAttribute = EntityAttribute(rootId, this, 3, root)
  /**
   * The flag takes the last slot, 4, after the four entity references.
   */
  private val isPlayerControlledAttribute = BooleanAttribute(isPlayerControlledId, this, 4, isPlayerControlled)
  var head: Entity by headAttribute
  var leftHand: Entity by leftHandAttribute
  var rightHand: Entity by rightHandAttribute
  var root: Entity by rootAttribute
  var isPlayerControlled: Boolean by isPlayerControlledAttribute

  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion
  companion object: ComponentCompanion {
    /**
     * The component id is looked up by the name AvatarBody. Each attribute id below is looked up
     * by that same name plus the attribute's name.
     */
    override val id: Int = SpatialIdRegistry.component("AvatarBody")

    /**
     * Builds an instance with every default: Entity.nullEntity() for all four references and
     * isPlayerControlled set to false.
     */
    override val createDefaultInstance: () -> AvatarBody = { AvatarBody() }

    val headId = SpatialIdRegistry.attribute("AvatarBody", "head")
    val leftHandId = SpatialIdRegistry.attribute("AvatarBody", "leftHand")
    val rightHandId = SpatialIdRegistry.attribute("AvatarBody", "rightHand")
    val rootId = SpatialIdRegistry.attribute("AvatarBody", "root")
    val isPlayerControlledId = SpatialIdRegistry.attribute("AvatarBody", "isPlayerControlled")
    /**
     * Each returned index must equal the slot passed to the matching attribute constructor above.
     * For example, rightHandId yields 2, the slot of rightHandAttribute. Any unknown key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        headId -> return 0
        leftHandId -> return 1
        rightHandId -> return 2
        rootId -> return 3
        isPlayerControlledId -> return 4
      }
      return -1
    }

    override fun attributeNames(): Array<String> = attributeNames_
    /**
     * Builds one data descriptor per attribute from the same registered keys, declared in slot
     * order.
     */
    val headData: EntityAttributeData = EntityAttributeData(headId)
    val leftHandData: EntityAttributeData = EntityAttributeData(leftHandId)
    val rightHandData: EntityAttributeData = EntityAttributeData(rightHandId)
    val rootData: EntityAttributeData = EntityAttributeData(rootId)
    val isPlayerControlledData: BooleanAttributeData = BooleanAttributeData(isPlayerControlledId)

    val attributeNames_ = arrayOf("head", "leftHand", "rightHand", "root", "isPlayerControlled")

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    override fun attributeKeys(): IntArray = attributeKeys_
    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
    /**
     * Must stay equal to the number of slots passed to initLayout and to the length of each array
     * below.
     */
    override fun attributeCount(): Int = 5
    val attributeKeys_: IntArray =
      intArrayOf(
        headId,
        leftHandId,
        rightHandId,
        rootId,
        isPlayerControlledId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
          headId to Pair(RegisteredAttributeType.ENTITY, "head"),
          leftHandId to Pair(RegisteredAttributeType.ENTITY, "leftHand"),
          rightHandId to Pair(RegisteredAttributeType.ENTITY, "rightHand"),
          rootId to Pair(RegisteredAttributeType.ENTITY, "root"),
          isPlayerControlledId to Pair(RegisteredAttributeType.BOOLEAN, "isPlayerControlled"))

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
          "head" to headId,
          "leftHand" to leftHandId,
          "rightHand" to rightHandId,
          "root" to rootId,
          "isPlayerControlled" to isPlayerControlledId)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        emptyMap()

    /**
     * Lists primitive ordinals in slot order. The boolean flag is listed under the INT primitive
     * here, while attrMetaData_ records it as BOOLEAN.
     */
    val attributeTypes_: IntArray =
      intArrayOf(
        AttributePrimitive.ENTITY.ordinal,
        AttributePrimitive.ENTITY.ordinal,
        AttributePrimitive.ENTITY.ordinal,
        AttributePrimitive.ENTITY.ordinal,
        AttributePrimitive.INT.ordinal,
      )

    /**
     * Holds counts per primitive kind whose total, 1 + 4 = 5, equals attributeCount. The total
     * matches the four ENTITY entries and one INT entry in attributeTypes_.
     */
    val attributeTypeCounts_: IntArray =
      intArrayOf(
        1,
        4,
        0,
        0  ,
      )
  }
}
