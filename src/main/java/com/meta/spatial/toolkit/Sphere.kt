/*
 * Defines a sphere mesh component whose only attribute is a float radius, defaulting to 0.5. The
 * companion registers its ids, describes that single attribute in one-entry tables, and reports
 * Mesh as a dependent; instances create a one-slot layout and bind radius to slot 0.
 */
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

/** A built-in sphere mesh component with the given [radius]; depends on the [Mesh] component. */
class Sphere(radius: Float = 0.5f) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Sphere")
    val radiusId: Int = SpatialIdRegistry.attribute("Sphere", "radius")

    val attributeTypeCounts_: IntArray = IntArray(4).apply { this[2] = 1 }

    val attributeKeys_: IntArray =
        IntArray(1).apply {
          this[0] = radiusId
        }

    val attributeTypes_: IntArray =
        IntArray(1).apply {
          this[0] = AttributePrimitive.FLOAT.ordinal
        }

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "radius" to radiusId,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            radiusId to Pair(RegisteredAttributeType.FLOAT, "radius"),
        )

    val attributeNames_: Array<String> = arrayOf("radius")

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Only radiusId maps to slot 0, the index passed to the radius delegate; every other key
     * returns -1.
     */
    override fun keyToIndex(key: Int): Int =
        if (key == radiusId) {
          0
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

    /**
     * Reports the Mesh component id as this component's only dependent, matching the class note
     * that a sphere relies on Mesh.
     */
    override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }

    /**
     * Factory producing a sphere with the default 0.5 radius.
     */
    override val createDefaultInstance = { Sphere() }

    val radiusData = FloatAttributeData(radiusId)

    /**
     * Parsed once at companion initialization and shared by all instances; the string itself is
     * fixed.
     */
    val URI: Uri = Uri.parse("mesh://sphere")
  }

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Runs before the radius delegate is built, so slot 0 exists when it is seeded with the
   * constructor value.
   */
  init {
    initLayout(1)
  }

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  var radius: Float by
      FloatAttribute(
          radiusId,
          this,
          0,
          radius,
      )
}
