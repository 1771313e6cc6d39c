/*
 * Declares the Mesh component: a mesh URI, a collision mode, a default shader override and a
 * default scene override, each kept in its own attribute slot from 0 to 3. Each property is read
 * and written through an attribute delegate bound to its registered id and slot index. The
 * companion registers the component and attribute ids with SpatialIdRegistry and exposes lookup
 * tables listed in that same slot order. keyToIndex, attributeKeys_, attributeTypes_ and
 * attributeNames_ must therefore all agree on the order mesh, hittable, defaultShaderOverride,
 * defaultSceneOverride.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

/**
 * Component that defines the 3D mesh attached to an entity, along with its collision mode and
 * default shader and scene overrides.
 *
 * Built-in meshes are available through [Companion.AXIS_URI] (`mesh://axis`) and
 * [Companion.SKYBOX_URI] (`mesh://skybox`).
 */
class Mesh
@JvmOverloads
constructor(
    mesh: Uri = Uri.EMPTY,
    hittable: MeshCollision = MeshCollision.LineTest,
    defaultShaderOverride: String = "",
    defaultSceneOverride: Int = 0,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs initializers in declaration order, so this call comes before the four attribute
    // delegates below are created. The 4 must match attributeCount() and the slots 0 to 3.
    initLayout(4)
  }

  var mesh: Uri by URIAttribute(meshId, this, 0, mesh)
  // Stored as an enum attribute in slot 1; attributeTypes_ records this slot as INT, and
  // enumClassesMap_ supplies MeshCollision as its enum class.
  var hittable: MeshCollision by
      EnumAttribute(hittableId, this, 1, MeshCollision::class.java, hittable)
  var defaultShaderOverride: String by
      StringAttribute(defaultShaderOverrideId, this, 2, defaultShaderOverride)
  var defaultSceneOverride: Int by IntAttribute(defaultSceneOverrideId, this, 3, defaultSceneOverride)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Mesh")

    val meshId: Int = SpatialIdRegistry.attribute("Mesh", "mesh")
    val hittableId: Int = SpatialIdRegistry.attribute("Mesh", "hittable")
    val defaultShaderOverrideId: Int = SpatialIdRegistry.attribute("Mesh", "defaultShaderOverride")
    val defaultSceneOverrideId: Int = SpatialIdRegistry.attribute("Mesh", "defaultSceneOverride")

    val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 0, 2)
    /**
     * Keys are in slot order, so the entry at position i is the id that keyToIndex maps to i.
     */
    val attributeKeys_: IntArray =
        intArrayOf(meshId, hittableId, defaultShaderOverrideId, defaultSceneOverrideId)
    /**
     * Primitive types per slot, in the same order as attributeKeys_; the enum hittable is listed
     * as INT.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    /**
     * Only hittable is an enum attribute, so it is the only entry here.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(hittableId to MeshCollision::class.java)
    /**
     * Backs keyStringToKeyIntMap, which returns null for any name not listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "mesh" to meshId,
            "hittable" to hittableId,
            "defaultShaderOverride" to defaultShaderOverrideId,
            "defaultSceneOverride" to defaultSceneOverrideId,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            meshId to Pair(RegisteredAttributeType.URI, "mesh"),
            hittableId to Pair(RegisteredAttributeType.INT, "hittable"),
            defaultShaderOverrideId to Pair(RegisteredAttributeType.STRING, "defaultShaderOverride"),
            defaultSceneOverrideId to Pair(RegisteredAttributeType.INT, "defaultSceneOverride"),
        )
    val attributeNames_: Array<String> =
        arrayOf("mesh", "hittable", "defaultShaderOverride", "defaultSceneOverride")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns -1 for any id that is not one of this component's four attribute ids.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          meshId -> 0
          hittableId -> 1
          defaultShaderOverrideId -> 2
          defaultSceneOverrideId -> 3
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val AXIS_URI: Uri = Uri.parse("mesh://axis")
    val SKYBOX_URI: Uri = Uri.parse("mesh://skybox")

    /**
     * Builds an instance from the constructor defaults: Uri.EMPTY, MeshCollision.LineTest, an
     * empty shader override and scene override 0.
     */
    override val createDefaultInstance: () -> Mesh = { Mesh() }

    val meshData = URIAttributeData(meshId)
    val hittableData = EnumAttributeData(hittableId)
    val defaultShaderOverrideData = StringAttributeData(defaultShaderOverrideId)
    val defaultSceneOverrideData = IntAttributeData(defaultSceneOverrideId)

    /**
     * Must stay in step with initLayout(4) and with the length of every table above.
     */
    override fun attributeCount(): Int = 4
  }
}
