package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Color
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Color4Attribute
import com.meta.spatial.core.Color4AttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture

/**
 * The material applied to the geometry of a panel or mesh entity in the scene.
 *
 * Use this component together with the `Mesh` component. You can use a solid color or specify a
 * texture via its Android resource ID.
 */
class Material
@JvmOverloads
constructor(
    repeatU: Float = 1.0f,
    repeatV: Float = 1.0f,
    offsetU: Float = 0f,
    offsetV: Float = 0f,
    baseColor: Color4 = Color4(0.5f, 0.5f, 0.5f, 1.0f),
    metallicInternal: Float = 0f,
    roughnessInternal: Float = 0.3f,
    unlit: Boolean = false,

    /** The ordinal of the `AlphaMode`; defaults to `AlphaMode.OPAQUE`. */
    alphaMode: Int = AlphaMode.OPAQUE.ordinal,

    /** The shader to use; "" for the default. */
    shader: String = "",

    /** The texture's resource ID (if using a texture). Specify 0 for a solid color. */
    baseTextureAndroidResourceId: Int = 0,

    /** The scale applied when loading the base texture. */
    baseTextureScale: Float = 1.0f,
) : ComponentBase() {
  init {
    // The layout size must equal the number of attributes declared below, whose slot indices run
    // from 0 to 11.
    initLayout(12)
  }

  // The third argument is the slot index. It must match keyToIndex and the position in
  // attributeKeys_.
  var repeatU: Float by FloatAttribute(repeatUId, this, 0, repeatU)
  var repeatV: Float by FloatAttribute(repeatVId, this, 1, repeatV)
  var offsetU: Float by FloatAttribute(offsetUId, this, 2, offsetU)
  var offsetV: Float by FloatAttribute(offsetVId, this, 3, offsetV)
  var baseColor: Color4 by Color4Attribute(baseColorId, this, 4, baseColor)
  var metallicInternal: Float by FloatAttribute(metallicInternalId, this, 5, metallicInternal)
  var roughnessInternal: Float by FloatAttribute(roughnessInternalId, this, 6, roughnessInternal)
  var unlit: Boolean by BooleanAttribute(unlitId, this, 7, unlit)
  var alphaMode: Int by IntAttribute(alphaModeId, this, 8, alphaMode)
  var shader: String by StringAttribute(shaderId, this, 9, shader)
  var baseTextureAndroidResourceId: Int by
      IntAttribute(baseTextureAndroidResourceIdId, this, 10, baseTextureAndroidResourceId)
  var baseTextureScale: Float by FloatAttribute(baseTextureScaleId, this, 11, baseTextureScale)

  /**
   * The metallic property specifies how metallic the surface is, clamped to the range 0 to 1 when
   * read. Higher values make your surface more reflective, but decrease the impact of your
   * `baseColor` attribute. Set this to 0 for non-metallic surfaces like rubber, plastic, wood, and
   * concrete (this is the default value). Set it to 1 for metallic surfaces like metals, and tune
   * its range in between to produce plausible, reflective metal-flake materials.
   */
  var metallic: Float
    get() = metallicInternal.coerceIn(0f, 1f)
    set(value) {
      // The raw value is stored unclamped. Setting 1.5f leaves metallicInternal at 1.5f, while
      // metallic reads back 1f.
      metallicInternal = value
    }

  /**
   * The roughness property specifies how rough the surface is microscopically, clamped to the range
   * 0 to 1 when read. Higher values make your reflections blurrier and more spread out, where fine
   * scratches scatter reflected highlights. Adding roughness is often a good way to soften
   * highlights for low-poly models.
   */
  var roughness: Float
    get() = roughnessInternal.coerceIn(0f, 1f)
    set(value) {
      // Stored unclamped. Only the getter limits the value to 0 to 1.
      roughnessInternal = value
    }

  /**
   * Builds the `SceneMaterial` for the current values of this component.
   *
   * @param entity: The entity this material belongs to.
   * @param ctx: The Android context used to load the base texture.
   * @return The `SceneMaterial`
   */
  fun generateSceneMaterial(entity: Entity, ctx: Context): SceneMaterial {
    val localBaseTextureAndroidResourceId = baseTextureAndroidResourceId
    val localShader = shader
    val localAlphaMode = alphaMode
    val localBaseColor = baseColor
    val localRepeatU = repeatU
    val localRepeatV = repeatV
    val localOffsetU = offsetU
    val localOffsetV = offsetV
    // These go through the clamping getters, so out-of-range stored values reach the material
    // already limited to 0 to 1.
    val localRoughness = roughness
    val localMetallic = metallic
    val localBaseTextureScale = baseTextureScale
    val localUnlit = unlit
    val sceneMaterial: SceneMaterial
    if (localBaseTextureAndroidResourceId != 0) {
      // A texture registered under the plain resource ID wins; otherwise the loaded texture is
      // cached under a key combining the resource ID and the scale.
      var texture = sceneTextureCache[localBaseTextureAndroidResourceId]
      // A texture registered under the bare resource ID is used whatever baseTextureScale is, and
      // the scaled lookup is skipped.
      if (texture == null) {
        // The key mixes the resource ID with the bit-based hash of the scale, so one resource
        // loaded at two scales gets two entries. For example, ID 5 at scale 1f gives 5 * 31 +
        // 1065353216 = 1065353371; Int arithmetic wraps on overflow.
        val key = localBaseTextureAndroidResourceId * 31 + localBaseTextureScale.hashCode()
        texture = sceneTextureCache[key]
        if (texture == null) {
          // A scale of exactly 1f uses the plain overload. Any other scale goes through the
          // overload that takes it.
          if (localBaseTextureScale == 1f) {
            texture = SceneTexture.fromResource(ctx, localBaseTextureAndroidResourceId)
          } else {
            texture =
                SceneTexture.fromResource(
                    ctx, localBaseTextureAndroidResourceId, null, null, localBaseTextureScale)
          }
          // The loaded texture is shared by every Material with the same resource ID and scale,
          // and stays until clearSceneTextureCache runs.
          sceneTextureCache[key] = texture
        }
      }
      // alphaMode must be a valid AlphaMode ordinal, or the values() lookup throws. baseColor is
      // ignored on this branch.
      sceneMaterial =
          SceneMaterial(
              texture,
              AlphaMode.values()[localAlphaMode],
              localShader,
          )
    } else {
      // With no texture, a fresh SceneTexture is built from baseColor on every call and is never
      // cached.
      sceneMaterial =
          SceneMaterial(
              SceneTexture(
                  Color.valueOf(localBaseColor.red, localBaseColor.green, localBaseColor.blue, localBaseColor.alpha)),
              AlphaMode.values()[localAlphaMode],
              localShader)
    }
    // Applied on both branches, so repeat, offset, roughness and metallic apply to solid colors as
    // well as textures.
    sceneMaterial.setRepeat(localRepeatU, localRepeatV, localOffsetU, localOffsetV)
    sceneMaterial.setRoughnessMetallicness(localRoughness, localMetallic)
    // setUnlit is called only for true. When unlit is false the material keeps whatever
    // SceneMaterial starts with.
    if (localUnlit) {
      sceneMaterial.setUnlit(true)
    }
    return sceneMaterial
  }

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Material")
    val repeatUId: Int = SpatialIdRegistry.attribute("Material", "repeatU")
    val repeatVId: Int = SpatialIdRegistry.attribute("Material", "repeatV")
    val offsetUId: Int = SpatialIdRegistry.attribute("Material", "offsetU")
    val offsetVId: Int = SpatialIdRegistry.attribute("Material", "offsetV")
    val baseColorId: Int = SpatialIdRegistry.attribute("Material", "baseColor")
    val metallicInternalId: Int = SpatialIdRegistry.attribute("Material", "metallicInternal")
    val roughnessInternalId: Int = SpatialIdRegistry.attribute("Material", "roughnessInternal")
    val unlitId: Int = SpatialIdRegistry.attribute("Material", "unlit")
    val alphaModeId: Int = SpatialIdRegistry.attribute("Material", "alphaMode")
    val shaderId: Int = SpatialIdRegistry.attribute("Material", "shader")
    val baseTextureAndroidResourceIdId: Int =
        SpatialIdRegistry.attribute("Material", "baseTextureAndroidResourceId")
    val baseTextureScaleId: Int = SpatialIdRegistry.attribute("Material", "baseTextureScale")


    val attributeTypeCounts_: IntArray =
      intArrayOf(3,0,11,1)
    val attributeKeys_: IntArray =
      intArrayOf(repeatUId,repeatVId,offsetUId,offsetVId,baseColorId,metallicInternalId,roughnessInternalId,unlitId,alphaModeId,shaderId,baseTextureAndroidResourceIdId,baseTextureScaleId)
    /**
     * Entries line up by position with attributeKeys_. The Boolean unlit attribute is listed as an
     * INT primitive.
     */
    val attributeTypes_: IntArray =
      intArrayOf(AttributePrimitive.FLOAT.ordinal,AttributePrimitive.FLOAT.ordinal,AttributePrimitive.FLOAT.ordinal,AttributePrimitive.FLOAT.ordinal,AttributePrimitive.VECTOR4.ordinal,AttributePrimitive.FLOAT.ordinal,AttributePrimitive.FLOAT.ordinal,AttributePrimitive.INT.ordinal,AttributePrimitive.INT.ordinal,AttributePrimitive.STRING.ordinal,AttributePrimitive.INT.ordinal,AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> =
      mapOf(Pair("repeatU",repeatUId),Pair("repeatV",repeatVId),Pair("offsetU",offsetUId),Pair("offsetV",offsetVId),Pair("baseColor",baseColorId),Pair("metallicInternal",metallicInternalId),Pair("roughnessInternal",roughnessInternalId),Pair("unlit",unlitId),Pair("alphaMode",alphaModeId),Pair("shader",shaderId),Pair("baseTextureAndroidResourceId",baseTextureAndroidResourceIdId),Pair("baseTextureScale",baseTextureScaleId))
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
      mapOf(Pair(repeatUId,Pair(RegisteredAttributeType.FLOAT,"repeatU")),Pair(repeatVId,Pair(RegisteredAttributeType.FLOAT,"repeatV")),Pair(offsetUId,Pair(RegisteredAttributeType.FLOAT,"offsetU")),Pair(offsetVId,Pair(RegisteredAttributeType.FLOAT,"offsetV")),Pair(baseColorId,Pair(RegisteredAttributeType.COLOR4,"baseColor")),Pair(metallicInternalId,Pair(RegisteredAttributeType.FLOAT,"metallicInternal")),Pair(roughnessInternalId,Pair(RegisteredAttributeType.FLOAT,"roughnessInternal")),Pair(unlitId,Pair(RegisteredAttributeType.BOOLEAN,"unlit")),Pair(alphaModeId,Pair(RegisteredAttributeType.INT,"alphaMode")),Pair(shaderId,Pair(RegisteredAttributeType.STRING,"shader")),Pair(baseTextureAndroidResourceIdId,Pair(RegisteredAttributeType.INT,"baseTextureAndroidResourceId")),Pair(baseTextureScaleId,Pair(RegisteredAttributeType.FLOAT,"baseTextureScale")))
    val attributeNames_: Array<String> =
      arrayOf("repeatU","repeatV","offsetU","offsetV","baseColor","metallicInternal","roughnessInternal","unlit","alphaMode","shader","baseTextureAndroidResourceId","baseTextureScale")

    val repeatUData: FloatAttributeData = FloatAttributeData(repeatUId)

    val repeatVData: FloatAttributeData = FloatAttributeData(repeatVId)

    val offsetUData: FloatAttributeData = FloatAttributeData(offsetUId)

    val offsetVData: FloatAttributeData = FloatAttributeData(offsetVId)

    val baseColorData: Color4AttributeData =  Color4AttributeData(baseColorId)

    val metallicInternalData: FloatAttributeData = FloatAttributeData(metallicInternalId)

    val roughnessInternalData: FloatAttributeData = FloatAttributeData(roughnessInternalId)

    val unlitData: BooleanAttributeData = BooleanAttributeData(unlitId)

    val alphaModeData: IntAttributeData = IntAttributeData(alphaModeId)

    val shaderData: StringAttributeData =  StringAttributeData(shaderId)

    val baseTextureAndroidResourceIdData: IntAttributeData = IntAttributeData(baseTextureAndroidResourceIdId)

    val baseTextureScaleData: FloatAttributeData = FloatAttributeData(baseTextureScaleId)

    /**
     * Lives in the companion, so one cache serves all Material instances.
     */
    private val sceneTextureCache = HashMap<Int, SceneTexture>()

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps each attribute ID to the slot index its delegate uses. Unknown IDs give -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (key == repeatUId) {
        return 0
      }
      if (key == repeatVId) {
        return 1
      }
      if (key == offsetUId) {
        return 2
      }
      if (key == offsetVId) {
        return 3
      }
      if (key == baseColorId) {
        return 4
      }
      if (key == metallicInternalId) {
        return 5
      }
      if (key == roughnessInternalId) {
        return 6
      }
      if (key == unlitId) {
        return 7
      }
      if (key == alphaModeId) {
        return 8
      }
      if (key == shaderId) {
        return 9
      }
      if (key == baseTextureAndroidResourceIdId) {
        return 10
      }
      if (key == baseTextureScaleId) {
        return 11
      }
      return -1
    }

    /**
     * The default instance takes every constructor default: a gray opaque, non-metallic surface
     * with roughness 0.3 and no texture.
     */
    override val createDefaultInstance: () -> Material = { -> Material() }

    /**
     * Mesh is listed here because the material is meant for the geometry a Mesh provides.
     */
    override fun dependents(): Array<Int> {
      return arrayOf(
          Mesh.id,
      )
    }

    /**
     * Must stay equal to the layout size passed to initLayout.
     */
    override fun attributeCount(): Int {
      return 12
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

    /**
     * A texture registered under a plain resource ID takes priority over loading that resource at
     * any scale.
     */
    fun registerSceneTexture(key: Int, texture: SceneTexture) {
      sceneTextureCache.put(key, texture)
    }

    internal fun clearSceneTextureCache() {
      sceneTextureCache.clear()
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }
  }

  override fun typeID(): Int = Material.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  override var cachable: Boolean = CB_EnableCaching

}
