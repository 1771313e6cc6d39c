/*
 * Stores grab constraint settings as an entity component: an integer lock mask, four Vector2
 * min/max ranges and a maximum grabber count. Each value lives in a slot of a layout sized in init
 * and is read and written through an attribute delegate bound to a registered id and a fixed slot
 * index. The companion registers those ids and exposes parallel key, type and name tables, plus
 * keyToIndex and a name lookup, so generic code can reach any slot by id or name. LockFlags wraps
 * the integer mask for combining and testing bits.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class IsdkGrabConstraints @JvmOverloads constructor(
    lockFlagsValue: Int = 0,
    scaleMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    verticalMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    depthMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    lateralMinMax: Vector2 = Vector2(-Float.MAX_VALUE, Float.MAX_VALUE),
    maxGrabbers: Int = 1
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching
    override fun typeID(): Int = id
    override fun companion(): ComponentCompanion = Companion
    override fun companionUnsafe(): ComponentCompanion = Companion

    /**
     * Initializers run in declaration order, so this sizes the layout to six slots before the
     * delegates further down are built with their slot index and starting value.
     */
    init {
        initLayout(attributeCount())
    }

    /**
     * Every read builds a fresh LockFlags from the stored int. LockFlags is not a data class, so
     * == against a constant such as LockFlags.SCALE compares references and is false even when the
     * bits match; compare value or use contains instead.
     */
    var lockFlags: LockFlags
        get() = LockFlags.valueOf(lockFlagsValue)
        set(value) {
            lockFlagsValue = value.value
        }

    /**
     * The bits are SCALE 1, POSITION 2 and ROTATION 4, so ALL is 7, which is 1 or 2 or 4. valueOf
     * accepts any int without range checks.
     */
    class LockFlags(val value: Int) {
        companion object {
            val NONE: LockFlags = LockFlags(0)
            val SCALE: LockFlags = LockFlags(1)
            val POSITION: LockFlags = LockFlags(2)
            val ROTATION: LockFlags = LockFlags(4)
            val ALL: LockFlags = LockFlags(7)

            fun valueOf(value: Int): LockFlags = LockFlags(value)
        }

        /**
         * For example, SCALE or ROTATION gives 5. That mask contains ROTATION (5 and 4 is 4), but
         * not POSITION (5 and 2 is 0). Any mask contains ALL if it has any bit set, and no mask
         * contains NONE.
         */
        infix fun or(other: LockFlags): LockFlags = LockFlags(value or other.value)

        // True if any bit of the given flag is set.
        fun contains(flag: LockFlags): Boolean = (value and flag.value) != 0
    }

    companion object : ComponentCompanion {
        /**
         * Ids are looked up by the component name and each attribute name, so these strings must
         * stay identical to the ones in keyStringToKeyIntMap_, attrMetaData_ and attributeNames_.
         */
        override val id: Int = SpatialIdRegistry.component("IsdkGrabConstraints")
        val lockFlagsValueId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "lockFlagsValue")

        val scaleMinMaxId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "scaleMinMax")

        val verticalMinMaxId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "verticalMinMax")

        val depthMinMaxId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "depthMinMax")

        val lateralMinMaxId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "lateralMinMax")

        val maxGrabbersId: Int =
            SpatialIdRegistry.attribute("IsdkGrabConstraints", "maxGrabbers")
        val attributeTypeCounts_ = intArrayOf(2, 0, 8, 0)
        /**
         * This key order must match attributeTypes_, attributeNames_, the keyToIndex results and
         * the slot indices passed to the delegates. Index 0 is lockFlagsValue and index 5 is
         * maxGrabbers.
         */
        val attributeKeys_ =
            intArrayOf(
                lockFlagsValueId,
                scaleMinMaxId,
                verticalMinMaxId,
                depthMinMaxId,
                lateralMinMaxId,
                maxGrabbersId)
        val attributeTypes_ =
            intArrayOf(
                AttributePrimitive.INT.ordinal,
                AttributePrimitive.VECTOR2.ordinal,
                AttributePrimitive.VECTOR2.ordinal,
                AttributePrimitive.VECTOR2.ordinal,
                AttributePrimitive.VECTOR2.ordinal,
                AttributePrimitive.INT.ordinal)
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
        val keyStringToKeyIntMap_: Map<String, Int> =
            mapOf(
                "lockFlagsValue" to lockFlagsValueId,
                "scaleMinMax" to scaleMinMaxId,
                "verticalMinMax" to verticalMinMaxId,
                "depthMinMax" to depthMinMaxId,
                "lateralMinMax" to lateralMinMaxId,
                "maxGrabbers" to maxGrabbersId)
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(
                lockFlagsValueId to (RegisteredAttributeType.INT to "lockFlagsValue"),
                scaleMinMaxId to (RegisteredAttributeType.VECTOR2 to "scaleMinMax"),
                verticalMinMaxId to (RegisteredAttributeType.VECTOR2 to "verticalMinMax"),
                depthMinMaxId to (RegisteredAttributeType.VECTOR2 to "depthMinMax"),
                lateralMinMaxId to (RegisteredAttributeType.VECTOR2 to "lateralMinMax"),
                maxGrabbersId to (RegisteredAttributeType.INT to "maxGrabbers"),
            )
        val attributeNames_ =
            arrayOf(
                "lockFlagsValue",
                "scaleMinMax",
                "verticalMinMax",
                "depthMinMax",
                "lateralMinMax",
                "maxGrabbers")

        override fun attributeCount(): Int = 6

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        /**
         * Maps a registered id to its slot. For example, depthMinMaxId gives 3, and an id from
         * another component gives -1.
         */
        override fun keyToIndex(key: Int): Int {
          return when (key) {
              lockFlagsValueId -> {
                  0
              }

              scaleMinMaxId -> {
                  1
              }

              verticalMinMaxId -> {
                  2
              }

              depthMinMaxId -> {
                  3
              }

              lateralMinMaxId -> {
                  4
              }

              maxGrabbersId -> {
                  5
              }

              else -> {
                  -1
              }
          }
        }

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
            attrMetaData_

        override fun attributeNames(): Array<String> = attributeNames_

        /**
         * Returns null for a name that is not one of the six attribute names.
         */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        /**
         * Produces an instance with every constructor default applied.
         */
        override val createDefaultInstance: () -> IsdkGrabConstraints = {
            IsdkGrabConstraints()
        }
        /**
         * One attribute-data holder per attribute, each built only from that attribute's
         * registered id.
         */
        val lockFlagsValueData: IntAttributeData = IntAttributeData(lockFlagsValueId)
        val scaleMinMaxData: Vector2AttributeData = Vector2AttributeData(scaleMinMaxId)
        val verticalMinMaxData: Vector2AttributeData = Vector2AttributeData(verticalMinMaxId)
        val depthMinMaxData: Vector2AttributeData = Vector2AttributeData(depthMinMaxId)
        val lateralMinMaxData: Vector2AttributeData = Vector2AttributeData(lateralMinMaxId)
        val maxGrabbersData: IntAttributeData = IntAttributeData(maxGrabbersId)
    }

    /**
     * Inside these initializers, names such as lockFlagsValue refer to the constructor parameters,
     * so each slot starts with the value that was passed in or its default.
     */
    var lockFlagsValue: Int by
        IntAttribute(lockFlagsValueId, this, 0, lockFlagsValue)
    var scaleMinMax: Vector2 by
        Vector2Attribute(scaleMinMaxId, this, 1, scaleMinMax)
    var verticalMinMax: Vector2 by
        Vector2Attribute(verticalMinMaxId, this, 2, verticalMinMax)
    var depthMinMax: Vector2 by
        Vector2Attribute(depthMinMaxId, this, 3, depthMinMax)
    var lateralMinMax: Vector2 by
        Vector2Attribute(lateralMinMaxId, this, 4, lateralMinMax)
    /**
     * Stored as given; nothing here rejects zero or negative counts.
     */
    var maxGrabbers: Int by IntAttribute(maxGrabbersId, this, 5, maxGrabbers)
}
