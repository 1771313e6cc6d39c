/*
 * Defines an entity component that holds two gesture bitmasks and a fist flag: the current state
 * of the microgesture bits, the bits that changed since the last event, and whether the hand is in
 * a fist. Each property is a delegated attribute bound to a registry id and a fixed slot. The
 * companion object publishes the same ids, slot indices, names and metadata, so the component
 * system can build instances and look up attributes by id or by name. The slot numbers passed to
 * the delegates, the count in initLayout and the indices returned by keyToIndex have to stay in
 * step.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Microgestures
/**
 * JvmOverloads generates Java constructors for the trailing default parameters, so Java callers
 * can leave out any suffix of the three arguments.
 */
@JvmOverloads
constructor(
    microgestureState: Int = 0,
    changedMicrogestures: Int = 0,
    isFist: Boolean = false,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves three slots, and the delegates below use slots 0, 1 and 2. A new attribute needs
    // this count raised, along with attributeCount and the companion arrays.
    initLayout(3)
  }

  /** Bitmask with each bit corresponding to MicrogestureBits (see [MicrogestureBits]). * */
  var microgestureState: Int by IntAttribute(microgestureStateId, this, 0, microgestureState)

  /**
   * Bitmask with each bit corresponding to MicrogestureBits that has changed state since the last
   * event (see [MicrogestureBits]).
   */
  var changedMicrogestures: Int by
      IntAttribute(changedMicrogesturesId, this, 1, changedMicrogestures)

  /** True if the user's hand is in a fist. */
  var isFist: Boolean by BooleanAttribute(isFistId, this, 2, isFist)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Microgestures
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Microgestures
  }

  companion object : ComponentCompanion {
    /**
     * Ids come from the registry once, when the companion initializes, and are keyed by these
     * exact component and attribute name strings.
     */
    override val id: Int = SpatialIdRegistry.component("Microgestures")
    val microgestureStateId: Int =
        SpatialIdRegistry.attribute("Microgestures", "microgestureState")
    val changedMicrogesturesId: Int =
        SpatialIdRegistry.attribute("Microgestures", "changedMicrogestures")
    val isFistId: Int = SpatialIdRegistry.attribute("Microgestures", "isFist")
    val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 0, 0)
    /**
     * The keys, types and names arrays list the attributes in slot order, so position 0 is
     * microgestureState, 1 is changedMicrogestures and 2 is isFist.
     */
    val attributeKeys_: IntArray =
        intArrayOf(microgestureStateId, changedMicrogesturesId, isFistId)
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "microgestureState" to microgestureStateId,
            "changedMicrogestures" to changedMicrogesturesId,
            "isFist" to isFistId,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            microgestureStateId to Pair(RegisteredAttributeType.INT, "microgestureState"),
            changedMicrogesturesId to Pair(RegisteredAttributeType.INT, "changedMicrogestures"),
            isFistId to Pair(RegisteredAttributeType.BOOLEAN, "isFist"),
        )
    val attributeNames_: Array<String> =
        arrayOf("microgestureState", "changedMicrogestures", "isFist")
    /**
     * Uses the same values as the constructor defaults: zero for both bitmasks and false for
     * isFist.
     */
    override val createDefaultInstance: () -> Microgestures = {
      Microgestures(
          microgestureState = 0,
          changedMicrogestures = 0,
          isFist = false,
      )
    }
    val microgestureStateData = IntAttributeData(microgestureStateId)
    val changedMicrogesturesData = IntAttributeData(changedMicrogesturesId)
    val isFistData = BooleanAttributeData(isFistId)

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /** Maps an attribute id to its slot in the component layout, or -1 if unknown. */
    override fun keyToIndex(key: Int): Int {
      // Compares against each registered id in slot order. For example, isFistId returns 2, and an
      // id from another component falls through to -1.
      if (key == microgestureStateId) {
        return 0
      }
      if (key == changedMicrogesturesId) {
        return 1
      }
      if (key == isFistId) {
        return 2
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
      // Returns null for any string other than the three attribute names, for example a misspelled
      // key.
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeCount(): Int {
      // Fixed at three, which matches initLayout(3) and the length of attributeKeys_.
      return 3
    }
  }
}
