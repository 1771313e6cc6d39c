/*
 * Defines an entity component holding a single enum attribute, hittable, of type MeshCollision,
 * which defaults to LineTest. The instance keeps its value in attribute slot 0 through an
 * EnumAttribute delegate. The companion object publishes the component's schema: registry ids, the
 * slot index, the stored primitive type, the enum class and the name mappings. Every one of these
 * tables describes exactly one attribute, so attributeCount, keyToIndex and the arrays must stay
 * in step if an attribute is added.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Hittable(
    hittable: MeshCollision = MeshCollision.LineTest
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this runs
        // before the delegate below is built; the 1 matches the single slot, index 0, that the
        // delegate uses.
        initLayout(1)
    }

    /**
     * The enum is read and written through slot 0 under hittableId, which is why keyToIndex maps
     * that id to 0.
     */
    var hittable: MeshCollision by
        EnumAttribute(hittableId, this, 0, MeshCollision::class.java, hittable)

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
        override val id: Int = SpatialIdRegistry.component("Hittable")

        val hittableId = SpatialIdRegistry.attribute("Hittable", "hittable")
        val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
        val attributeKeys_ = intArrayOf(hittableId)
        /**
         * The enum is stored as an INT primitive, matching RegisteredAttributeType.INT in the
         * metadata below.
         */
        val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
        /**
         * This maps the attribute id to MeshCollision so a stored INT can be turned back into an
         * enum constant.
         */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
            mapOf(hittableId to MeshCollision::class.java)
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf("hittable" to hittableId)
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(hittableId to Pair(RegisteredAttributeType.INT, "hittable"))
        val attributeNames_ = arrayOf("hittable")

        override fun attributeNames(): Array<String> {
            return attributeNames_
        }

        override fun keyToIndex(key: Int): Int {
            // Only hittableId has a slot: it returns 0, and any other id, including another
            // component's, returns -1.
            if (key == hittableId) {
                return 0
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
            // An unknown name such as "enabled" gives null, since this is a plain map lookup.
            return keyStringToKeyIntMap_[keyString]
        }

        /**
         * Builds the component with its default value, MeshCollision.LineTest.
         */
        override val createDefaultInstance: () -> Hittable = { Hittable() }

        val hittableData = EnumAttributeData(hittableId)

        override fun attributeCount(): Int {
            // Must equal the length of attributeKeys_ and attributeNames_, which each hold one
            // entry.
            return 1
        }
    }
}
