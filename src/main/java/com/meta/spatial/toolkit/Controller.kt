/*
 * Holds one controller's input state as seven registered attributes: button bit masks, an active
 * flag, the controller type, and direct-touch and laser settings. Each property delegates to an
 * attribute object bound to a slot index from 0 to 6. The companion maps registry ids to those
 * same slots, names and types. isDown, isPressed and isReleased combine the buttonState and
 * changedButtons masks to answer per-button queries. The same slot order is used by the delegates,
 * keyToIndex, attributeKeys_ and attributeNames_.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/** Component used to represent a controller input source. */
class Controller
/**
 * Generates Java overloads for the default arguments, so Java callers can leave out trailing
 * parameters.
 */
@JvmOverloads
constructor(
    buttonState: Int = 0,
    changedButtons: Int = 0,
    isActive: Boolean = false,
    type: ControllerType = ControllerType.CONTROLLER,
    directTouchEnabled: Boolean = false,
    directTouchButtonState: Int = 0,
    laserEnabled: Boolean = true,
) : ComponentBase() {
  // Caching follows the shared CB_EnableCaching setting and is not chosen per instance.
  override var cachable: Boolean = CB_EnableCaching

  // Sets up seven slots before the delegates below are created, since Kotlin runs init blocks and
  // property initializers in declaration order.
  init {
    initLayout(7)
  }

  // The third argument is the slot index, which matches keyToIndex and the order of
  // attributeKeys_.
  var buttonState: Int by IntAttribute(buttonStateId, this, 0, buttonState)
  var changedButtons: Int by IntAttribute(changedButtonsId, this, 1, changedButtons)
  var isActive: Boolean by BooleanAttribute(isActiveId, this, 2, isActive)
  // Stored as an enum attribute, and enumClassesMap_ lists ControllerType under typeId.
  var type: ControllerType by
      EnumAttribute(typeId, this, 3, ControllerType::class.java, type)

  var directTouchEnabled: Boolean by
      BooleanAttribute(directTouchEnabledId, this, 4, directTouchEnabled)

  var directTouchButtonState: Int by
      IntAttribute(directTouchButtonStateId, this, 5, directTouchButtonState)

  var laserEnabled: Boolean by BooleanAttribute(laserEnabledId, this, 6, laserEnabled)

  // Returns the registry id of the Controller component, which is the same for every instance.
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
    /**
     * Ids come from the registry by component and attribute name, and the names here match
     * keyStringToKeyIntMap_ and attributeNames_.
     */
    override val id: Int = SpatialIdRegistry.component("Controller")

    val buttonStateId: Int = SpatialIdRegistry.attribute("Controller", "buttonState")
    val changedButtonsId: Int = SpatialIdRegistry.attribute("Controller", "changedButtons")
    val isActiveId: Int = SpatialIdRegistry.attribute("Controller", "isActive")
    val typeId: Int = SpatialIdRegistry.attribute("Controller", "type")
    val directTouchEnabledId: Int =
        SpatialIdRegistry.attribute("Controller", "directTouchEnabled")
    val directTouchButtonStateId: Int =
        SpatialIdRegistry.attribute("Controller", "directTouchButtonState")
    val laserEnabledId: Int = SpatialIdRegistry.attribute("Controller", "laserEnabled")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps a registry attribute id to its slot index, and any id that does not belong to this
     * component gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == buttonStateId) {
        return 0
      } else if (key == changedButtonsId) {
        return 1
      } else if (key == isActiveId) {
        return 2
      } else if (key == typeId) {
        return 3
      } else if (key == directTouchEnabledId) {
        return 4
      } else if (key == directTouchButtonStateId) {
        return 5
      } else if (key == laserEnabledId) {
        return 6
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

    override fun attributeMetaData():
        Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeCount(): Int {
      return 7
    }

    val attributeTypeCounts_: IntArray = intArrayOf(7, 0, 0, 0)
    /**
     * Listed in slot order, so attributeKeys_[i] is the id that keyToIndex maps to i.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            buttonStateId,
            changedButtonsId,
            isActiveId,
            typeId,
            directTouchEnabledId,
            directTouchButtonStateId,
            laserEnabledId,
        )

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(typeId to ControllerType::class.java)

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "buttonState" to buttonStateId,
            "changedButtons" to changedButtonsId,
            "isActive" to isActiveId,
            "type" to typeId,
            "directTouchEnabled" to directTouchEnabledId,
            "directTouchButtonState" to directTouchButtonStateId,
            "laserEnabled" to laserEnabledId,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            buttonStateId to Pair(RegisteredAttributeType.INT, "buttonState"),
            changedButtonsId to Pair(RegisteredAttributeType.INT, "changedButtons"),
            isActiveId to Pair(RegisteredAttributeType.BOOLEAN, "isActive"),
            typeId to
                Pair(
                    RegisteredAttributeType.INT,
                    "type",
                ),
            directTouchEnabledId to Pair(RegisteredAttributeType.BOOLEAN, "directTouchEnabled"),
            directTouchButtonStateId to
                Pair(RegisteredAttributeType.INT, "directTouchButtonState"),
            laserEnabledId to Pair(RegisteredAttributeType.BOOLEAN, "laserEnabled"),
        )

    /**
     * Names in slot order, the same strings used to register the ids.
     */
    val attributeNames_: Array<String> =
        arrayOf(
            "buttonState",
            "changedButtons",
            "isActive",
            "type",
            "directTouchEnabled",
            "directTouchButtonState",
            "laserEnabled",
        )

    /**
     * The default instance has buttons at 0, is inactive, has type CONTROLLER, has direct touch
     * off and has the laser on.
     */
    override val createDefaultInstance: () -> Controller = { Controller() }

    /**
     * One data holder per attribute, each built from that attribute's id.
     */
    val buttonStateData = IntAttributeData(buttonStateId)
    val changedButtonsData = IntAttributeData(changedButtonsId)
    val isActiveData = BooleanAttributeData(isActiveId)
    val typeData = EnumAttributeData(typeId)
    val directTouchEnabledData = BooleanAttributeData(directTouchEnabledId)
    val directTouchButtonStateData = IntAttributeData(directTouchButtonStateId)
    val laserEnabledData = BooleanAttributeData(laserEnabledId)
  }

  // True if any bit in buttonBits is currently held; for example, buttonState 0b0101 and
  // buttonBits 0b0100 give 0b0100, so the result is true.
  fun isDown(buttonBits: Int): Boolean {
    return (buttonState and buttonBits) != 0
  }

  // True if a requested bit is held and also set in changedButtons, so it just went down; with
  // buttonState 0b0101 and changedButtons 0b0100, buttonBits 0b0100 gives true, while buttonBits
  // 0b0001 gives false because that bit is not in changedButtons.
  fun isPressed(buttonBits: Int): Boolean {
    return (buttonState and changedButtons and buttonBits) != 0
  }

  // True if a requested bit is set in changedButtons but clear in buttonState, so it went up; with
  // buttonState 0b0101 and changedButtons 0b0010, buttonBits 0b0010 gives true.
  fun isReleased(buttonBits: Int): Boolean {
    return ((buttonState.inv() and changedButtons) and buttonBits) != 0
  }
}
