package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class Dome(
    radius: Float = 950f
) : ComponentBase() {

    override var cachable: Boolean = CB_EnableCaching

    override fun typeID() = Dome.id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    companion object : ComponentCompanion {
        override val id = SpatialIdRegistry.component("Dome")
        
        val radiusId = SpatialIdRegistry.attribute("Dome", "radius")

        /**
         * The single 1 sits in the third slot, the count for the one FLOAT attribute that
         * attributeTypes_ lists.
         */
        val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)
        val attributeKeys_: IntArray = intArrayOf(radiusId)
        val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)
        /**
         * Empty because radius is not an enum attribute.
         */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf("radius" to radiusId)
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
            radiusId to Pair(RegisteredAttributeType.FLOAT, "radius")
        )
        val attributeNames_ = arrayOf("radius")
        val URI: Uri = Uri.parse("mesh://dome")

        override val createDefaultInstance: () -> Dome = { Dome() }

        override fun attributeNames(): Array<String> = attributeNames_

        /**
         * radiusId maps to slot 0, matching the delegate's index, and any other id gives -1.
         */
        override fun keyToIndex(key: Int): Int =
            when (key) {
                radiusId -> 0
                else -> -1
            }

        override fun dependents(): Array<Int> = arrayOf(Mesh.id)

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
            attrMetaData_

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

        override fun attributeCount(): Int = 1

        val radiusData = FloatAttributeData(radiusId)
    }

    /**
     * Runs before the radius delegate below is built, because init blocks and property
     * initializers run in source order.
     */
    init {
        initLayout(1)
    }

    var radius: Float by FloatAttribute(radiusId, this, 0, radius)
}
