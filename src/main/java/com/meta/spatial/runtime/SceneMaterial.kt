package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector4

/** Renderer material instance backed by a native handle. */
@HoldsNativeHandle
@DoNotStripNative
public class SceneMaterial {
    private lateinit var state: NativeHandleCleaner.NativeState
    private lateinit var cleanupToken: NativeHandleCleaner.Token
    val handle: Long
        get() {
          return state.handle
        }

    /**
     * This map keeps a reference to each bound texture, keyed by binding or attribute name.
     * setTexture and both texture forms of setAttribute share it, so reusing a name replaces the
     * earlier entry.
     */
    val textures: HashMap<String, SceneTexture> = HashMap()
    var texture: SceneTexture? = null
        private set

    /**
     * This stays null unless the material was created through custom().
     */
    var params: Array<SceneMaterialAttribute>? = null
        private set

    constructor(handle: Long) {
        adopt(handle)
    }

    internal constructor(handle: Long, params: Array<SceneMaterialAttribute>) {
        // The copy keeps index-to-name lookups stable if the caller later mutates its array.
        this.params = params.copyOf()
        adopt(handle)
    }

    /**
     * Creates a new material with the given shader and arguments
     *
     * @param texture Initial albedo texture for the material
     * @param alphaMode Alpha blending mode for the material
     * @param shader An optional shader name to associate with this material
     */
    public constructor(
        texture: SceneTexture,
        alphaMode: AlphaMode = AlphaMode.OPAQUE,
        shader: String = "",
    ) {
        this.texture = texture
        // The texture is stored before creation so the reference exists as soon as the native
        // material does.
        adopt(nativeCreateMaterial(texture.handle, alphaMode.mode, shader))
    }

    private fun adopt(nativeHandle: Long) {
      state = NativeHandleCleaner.NativeState(nativeHandle)
      // The cleanup lambda gets the handle as an argument and calls the static destroy. It never
      // references this material, so the material can still become unreachable and the cleanup can
      // run.
      cleanupToken =
          NativeHandleCleaner.register(this, state, "SceneMaterial") { h ->
            nativeDestroyStatic(h)
          }
    }

    public fun destroy() {
      // The check skips cleanup when adopt never ran, for example when native creation threw
      // inside a constructor.
      if (::cleanupToken.isInitialized) {
        cleanupToken.cleanNow()
      }
      // Dropping these references releases textures that were held only so the native binding
      // stayed backed.
      texture = null
      textures.clear()
    }

    /**
     * Sets texture coordinate scaling and offset for tiling.
     *
     * @param scaleX Horizontal UV scale.
     * @param scaleY Vertical UV scale.
     * @param offsetX Horizontal UV offset.
     * @param offsetY Vertical UV offset.
     */
    public fun setRepeat(scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
        nativeSetRepeat(handle, scaleX, scaleY, offsetX, offsetY)
    }

    /**
     * Sets texture UV crop region.
     *
     * @param left Left edge of crop region in UV space.
     * @param top Top edge of crop region in UV space.
     * @param width Width of crop region in UV space.
     * @param height Height of crop region in UV space.
     */
    public fun setCropUV(left: Float, top: Float, width: Float, height: Float) {
        // Crop maps onto the repeat transform, with the size as the UV scale and the top-left
        // corner as the offset. For example, left=0.25, top=0, width=0.5, height=1 becomes scale
        // (0.5, 1) and offset (0.25, 0). It overwrites any earlier setRepeat.
        nativeSetRepeat(handle, width, height, left, top)
    }

    /**
     * Set albedo texture.
     */
    public fun setAlbedoTexture(texture: SceneTexture?) {
        this.texture = texture
        // A null texture is passed as handle 0, which clears the native albedo binding.
        nativeSetAlbedoTexture(handle, texture?.handle ?: 0)
    }

    /**
     * Set albedo color.
     */
    public fun setAlbedoColor(color: Color) {
      // The colour is packed into a single ARGB int.
      nativeSetAlbedoColor(handle, color.toArgb())
    }

  /**
   * Binds a texture and keeps a reference to it until the material is destroyed
   */
    public fun setTexture(binding: String, texture: SceneTexture) {
        nativeSetTexture(handle, binding, texture.handle)
        textures[binding] = texture
    }

    /**
     * Sets roughness and metallicness PBR parameters.
     *
     * @param roughness Surface roughness.
     * @param metallicness Metallic factor.
     */
    public fun setRoughnessMetallicness(roughness: Float, metallicness: Float) {
        nativeSetRoughnessMetallicnessUnlit(handle, roughness, metallicness, 0.0f)
    }

    /**
     * Sets roughness with full metallicness.
     */
    public fun setMetalRoughness(roughness: Float) {
        nativeSetRoughnessMetallicnessUnlit(handle, roughness, 1.0f, 0.0f)
    }

    /**
     * Sets roughness parameter.
     */
    public fun setRoughness(roughness: Float) {
        // Metallicness is forced to 0 here, not kept.
        nativeSetRoughnessMetallicnessUnlit(handle, roughness, 0.0f, 0.0f)
    }

    /**
     * Sets unlit parameter.
     */
    public fun setUnlit(isUnlit: Boolean) {
        // All four roughness/metallic/unlit setters write all three values at once. Enabling or
        // disabling unlit therefore resets roughness and metallicness to 0, and setRoughness
        // clears both metallicness and unlit. Call order decides the final state.
        nativeSetRoughnessMetallicnessUnlit(handle, 0.0f, 0.0f, if (isUnlit) 1.0f else 0.0f)
    }

    /**
     * Sets left and right eye view offsets/scaling for texture rendering.
     */
    public fun setStereoMode(mode: StereoMode) {
      nativeSetStereoParams(
          handle,
          mode.view2OffsetX,
          mode.view2OffsetY,
          mode.viewScaleX,
          mode.viewScaleY)
    }

    /**
     * Sets triangle culling mode.
     */
    public fun setSidedness(sidedness: MaterialSidedness) {
      nativeSetSidedness(handle, sidedness.encoding)
    }

    /**
     * Sets depth testing mode.
     */
    public fun setDepthTest(depthTest: DepthTest) {
      nativeSetDepthTest(handle, depthTest.encoding)
    }

    /**
     * Sets depth write mode.
     */
    public fun setDepthWrite(depthWrite: DepthWrite) {
      nativeSetDepthWrite(handle, depthWrite.encoding)
    }

    /**
     * Sets blend mode for the material.
     */
    public fun setBlendMode(blendMode: BlendMode) {
      nativeSetBlendMode(handle, blendMode.mode)
    }

    /**
     * Sets sort order bias.
     */
    public fun setSortOrder(sortOrder: SortOrder) {
      nativeSetSortOrder(handle, sortOrder.order)
    }

    /**
     * Sets the render order for this material.
     */
    @SpatialSDKExperimentalAPI
    public fun setRenderOrder(renderOrder: Int) {
      nativeSetRenderOrder(handle, renderOrder)
    }

    /**
     * Sets which color components are written, as a bitmask.
     */
    public fun setColorWrite(mask: Int) {
      nativeSetColorWrite(handle, mask)
    }

    /**
     * Returns the attribute binding index for [name], usable with [setAttribute].
     */
    public fun getAttributeIndex(name: String): Int {
      return nativeGetAttributeIndex(handle, name)
    }

    public fun setAttribute(name: String, v: Vector4) {
      nativeSetAttributeVector4(handle, name, v.x, v.y, v.z, v.w)
    }

    public fun setAttribute(name: String, v: SceneTexture?) {
      if (v != null) {
        nativeSetAttributeTexture(handle, name, v.handle)
        textures[name] = v
      } else {
        // Handle 0 unbinds the attribute. Removing the map entry drops the held reference along
        // with it.
        nativeSetAttributeTexture(handle, name, 0)
        textures.remove(name)
      }
    }

    /**
     * Use an index from getAttributeIndex. No name is recorded here because Vector4 values need no
     * retained reference.
     */
    public fun setAttribute(index: Int, v: Vector4) {
      nativeSetAttributeIndexVector4(handle, index, v.x, v.y, v.z, v.w)
    }

    public fun setAttribute(index: Int, v: SceneTexture?) {
      // This requires a material made by custom(), because params is null otherwise and the call
      // throws. The index must also be within params. Both failures happen before the native call,
      // so the binding and the textures map stay unchanged.
      val name = params!![index].name
      if (v != null) {
        nativeSetAttributeIndexTexture(handle, index, v.handle)
        textures[name] = v
      } else {
        nativeSetAttributeIndexTexture(handle, index, 0)
        textures.remove(name)
      }
    }

    @DoNotStripNative
    companion object {
        /** Asset paths of the built-in shaders. */
        val UNLIT_SHADER = "data/shaders/unlit/unlit"
        val TEXTURED_UNLIT_SHADER = "data/shaders/unlit/textured"
        val PHYSICALLY_BASED_SHADER = "data/shaders/pbr/pbLit"
        val HOLE_PUNCH_SHADER = "data/shaders/punch/punch"
        val HOLE_PUNCH_PANEL_SHADER = "data/shaders/punch/panel"
        val HOLE_PUNCH_PANEL_ALPHA_SHADER = "data/shaders/punch/panel_alpha"
        val HOLE_PUNCH_PANEL_FEATHER_SHADER = "data/shaders/punch/panel_feather"
        val HOLE_PUNCH_PANEL_EDGE_SHADER = "data/shaders/punch/panel_edge"

        /** Whether the runtime supports custom material creation. */
        public fun supportsCustomShaders(): Boolean {
          return nativeSupportsCustomShaders()
        }

        /** Creates a passthrough material. */
        public fun passthrough(): SceneMaterial {
          return SceneMaterial(nativeCreatePassthroughMaterial())
        }

        /** Creates a depth-only material. */
        public fun depthOnly(isPrePass: Boolean): SceneMaterial {
          return SceneMaterial(nativeCreateDepthOnlyMaterial(isPrePass))
        }

        /**
         * Creates a material with a custom shader and attribute bindings.
         */
        public fun custom(
            shader: String,
            params: Array<SceneMaterialAttribute>,
            vertexLayout: VertexLayout = VertexLayout.COMPACT,
        ): SceneMaterial {
          // Alpha defaults to opaque when only a vertex layout is given.
          return custom(shader, params, AlphaMode.OPAQUE, vertexLayout)
        }

        public fun custom(
            shader: String,
            params: Array<SceneMaterialAttribute>,
            alphaMode: AlphaMode,
            vertexLayout: VertexLayout = VertexLayout.COMPACT,
        ): SceneMaterial {
          // Names and type ids are built as parallel arrays in params order. The index overloads
          // of setAttribute rely on position i in params matching native binding i.
          val attributes = params.map { it.name }.toTypedArray()
          val types = params.map { it.type.id }.toIntArray()
          return SceneMaterial(
              nativeCreateCustomMaterial(
                  shader, attributes, types, vertexLayout.layout, alphaMode.mode),
              params)
        }

        /**
         * This is static so the cleaner can destroy a handle without a SceneMaterial instance.
         */
        @DoNotStripNative @JvmStatic external fun nativeDestroyStatic(handle: Long)

        private external fun nativeCreateCustomMaterial(
            shader: String,
            names: Array<String>,
            attrs: IntArray,
            vertexLayout: Int,
            alphaMode: Int,
        ): Long

        private external fun nativeCreatePassthroughMaterial(): Long

        private external fun nativeCreateDepthOnlyMaterial(isPrePass: Boolean): Long

        private external fun nativeSupportsCustomShaders(): Boolean
    }

    private external fun nativeCreateMaterial(texture: Long, mode: Int, shader: String): Long

    private external fun nativeSetAlbedoTexture(handle: Long, textureHandle: Long)

    private external fun nativeSetAlbedoColor(handle: Long, argb: Int)

    private external fun nativeGetAttributeIndex(handle: Long, name: String): Int

    private external fun nativeSetRoughnessMetallicnessUnlit(
        handle: Long,
        roughness: Float,
        metallicness: Float,
        unlit: Float,
    )

    private external fun nativeSetTexture(handle: Long, binding: String, textureHandle: Long)

    private external fun nativeSetAttributeVector4(
        handle: Long,
        name: String,
        x: Float,
        y: Float,
        z: Float,
        w: Float,
    )

    private external fun nativeSetAttributeIndexVector4(
        handle: Long,
        index: Int,
        x: Float,
        y: Float,
        z: Float,
        w: Float,
    )

    private external fun nativeSetAttributeTexture(
        handle: Long,
        name: String,
        texture: Long,
    )

    private external fun nativeSetAttributeIndexTexture(
        handle: Long,
        index: Int,
        texture: Long,
    )

    private external fun nativeSetRepeat(
        handle: Long,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    )

    private external fun nativeSetStereoParams(
        handle: Long,
        view2OffsetX: Float,
        view2OffsetY: Float,
        viewScaleX: Float,
        viewScaleY: Float,
    )

    private external fun nativeSetSidedness(handle: Long, sidedness: Int)

    private external fun nativeSetDepthTest(handle: Long, depthTest: Int)

    private external fun nativeSetDepthWrite(handle: Long, depthWrite: Int)

    private external fun nativeSetBlendMode(handle: Long, blendMode: Int)

    private external fun nativeSetSortOrder(handle: Long, sortOrder: Int)

    private external fun nativeSetRenderOrder(handle: Long, renderOrder: Int)

    private external fun nativeSetColorWrite(handle: Long, mask: Int)
}
