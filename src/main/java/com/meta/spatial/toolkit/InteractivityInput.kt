/*
 * Defines an entity component with a single Boolean attribute, enabled, which defaults to true.
 * The value lives in attribute slot 0 through a BooleanAttribute delegate. The companion object
 * describes the schema for that one attribute: its registry id, slot index, stored primitive,
 * metadata type and name lookups. The enum map is left empty because no attribute is an enum. The
 * tables and attributeCount all assume one attribute and must change together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class InteractivityInput(
    enabled: Boolean = true
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    init {
        // This runs before the enabled delegate is constructed, because init blocks and property
        // initializers run in declaration order; one slot covers index 0.
        initLayout(1)
    }

    /**
     * The value is read and written under enabledId at slot 0, the index keyToIndex returns for
     * that id.
     */
    var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)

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
        override val id: Int = SpatialIdRegistry.component("InteractivityInput")

        val enabledId = SpatialIdRegistry.attribute("InteractivityInput", "enabled")
        val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
        val attributeKeys_ = intArrayOf(enabledId)
        // Booleans are stored as INT primitives
        val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf("enabled" to enabledId)
        /**
         * The metadata records BOOLEAN while attributeTypes_ records INT, so the declared type and
         * the storage primitive are kept in separate tables.
         */
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
            mapOf(enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"))
        val attributeNames_ = arrayOf("enabled")

        override fun attributeNames(): Array<String> {
            return attributeNames_
        }

        override fun keyToIndex(key: Int): Int {
            // enabledId maps to slot 0; any other key returns -1.
            if (key == enabledId) {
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
            // A name other than "enabled" returns null.
            return keyStringToKeyIntMap_[keyString]
        }

        /**
         * Creates the component with enabled set to true.
         */
        override val createDefaultInstance: () -> InteractivityInput = { InteractivityInput() }

        val enabledData = BooleanAttributeData(enabledId)

        override fun attributeCount(): Int {
            return 1
        }
    }
}
