/*
 * Wraps one native engine scene, reached through the app pointer exposed as handle, and turns
 * layer, lighting, audio, anchor, depth, display-rate and tracking requests into native calls that
 * always take that pointer first. On the Kotlin side it keeps a registry of SceneObjects keyed by
 * native handle, which routes ray-hit input to objects. For each input source it tracks the
 * focused object and the last click time. Objects touched while input is processed are queued, and
 * their callbacks fire only when resolveInput runs, so input calls for a frame come first and
 * resolveInput comes last. Body tracking lazily allocates two direct buffers that native code
 * fills, then decodes them into lists the caller supplies. The view origin, the confirmed display
 * rate and the environment depth mode are mirrored in fields so they can be returned or compared
 * without asking native code.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import android.os.SystemClock
import com.meta.spatial.core.Bound2D
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Lut
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Represents the native Scene of the engine and exposes its layer, input, audio, lighting and
 * anchor functionality.
 */
@DoNotStripNative
class Scene(val spatialInterface: SpatialInterface) {

  // Body tracking
  private var cachedBodyJointCount: Int = 0

  /**
   * Direct buffer that native code fills with one 32-byte record per body joint. It is null until
   * the first successful update and again after releaseBodyTrackingBuffers.
   */
  private var jointsBuffer: ByteBuffer? = null

  /**
   * Direct buffer for the skeleton hierarchy, holding one 36-byte record per joint. It is
   * allocated and released together with jointsBuffer.
   */
  private var skeletonBuffer: ByteBuffer? = null

  /**
   * Change count of the skeleton last decoded into the caller's list. Allocation resets it to -1,
   * so the next update compares unequal unless the engine itself reports -1, and that forces a
   * parse of the fresh buffer.
   */
  private var skeletonChangedCount: Int = -1

  /**
   * Native app pointer passed as the first argument of every native call here. It is read from
   * spatialInterface on each access rather than stored.
   */
  val handle: Long
    get() = spatialInterface.appPtr_

  /**
   * Allocate buffers for body tracking data. No-op if buffers already allocated.
   *
   * @return The number of body joints, or 0 if body tracking is not available
   */
  private fun allocateBodyTrackingBuffers(): Int {
    // The joint count is queried before anything is sized so the buffers match what native code
    // will write. A count of 0 means tracking is unavailable, and nothing is allocated.
    val jointCount = nativeGetBodyJointCount(handle)
    if (jointCount == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Body tracking not available or body joint count is zero",
            emptyMap(),
        )
      }
      // Returning 0 is the failure signal; updateBodyTrackingBuffersAtTime treats it as a reason
      // to stop and return false.
      return 0
    }

    // The cached count serves twice during an update: as the length the output lists are resized
    // to and as the number of records decoded from each buffer.
    cachedBodyJointCount = jointCount
    // Resetting the sentinel here ensures a newly created skeleton buffer is decoded on the next
    // update instead of being skipped as unchanged.
    skeletonChangedCount = -1

    // Each joint takes 32 bytes, so 70 joints need 70 * 32 = 2240 bytes. A buffer that already
    // exists is kept, so its size reflects the joint count at the time it was created.
    if (jointsBuffer == null) {
      // Joint data: 7 floats for position (xyz) + orientation (xyzw)
      // + 1 int for status flags = 32 bytes
      val bufferSize = jointCount * 32
      jointsBuffer = ByteBuffer.allocateDirect(bufferSize).apply {
        // Native byte order matches how native code stores floats and ints in memory. The
        // ByteBuffer default is big-endian and would scramble every value on little-endian
        // hardware.
        order(ByteOrder.nativeOrder())
        // Position 0 and a limit equal to the full size expose the whole buffer for the native
        // write and for the sequential reads that follow.
        position(0)
        limit(bufferSize)
      }
    }

    // Each skeleton record takes 36 bytes, so 70 joints need 70 * 36 = 2520 bytes.
    if (skeletonBuffer == null) {
      // Skeleton data: 4 bytes index + 4 bytes parent + 7
      // floats for pose = 36 bytes
      val bufferSize = jointCount * 36
      skeletonBuffer = ByteBuffer.allocateDirect(bufferSize).apply {
        order(ByteOrder.nativeOrder())
        position(0)
        limit(bufferSize)
      }
    }

    // If either buffer is still unset, 0 is returned, so callers handle it exactly like
    // unavailable tracking.
    if (jointsBuffer == null || skeletonBuffer == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to allocate body tracking buffers",
            emptyMap(),
        )
      }
      // No joint count is reported here, although the cached count and sentinel were already
      // updated above.
      return 0
    }

    // A non-zero result is the joint count both buffers were sized for, and the caller reads it
    // only as success.
    return jointCount
  }

  /** Sets the body tracking joint set. */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingJointSet(jointSet: JointSet) {
    // The value sent to native code is JointSet.index, not the enum ordinal, so the enum's
    // declaration order does not affect native behaviour.
    nativeSetBodyTrackingJointSet(handle, jointSet.index)
  }

  /** Sets the body tracking fidelity. */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingFidelity(fidelity: BodyTrackingFidelity) {
    // Like the joint set, fidelity crosses as its index property.
    nativeSetBodyTrackingFidelity(handle, fidelity.index)
  }

  /**
   * Get the body joint count.
   *
   * @return The number of body joints, or 0 if body tracking is not available
   */
  @SpatialSDKExperimentalAPI
  fun getBodyJointCount(): Int = nativeGetBodyJointCount(handle)

  /** Releases the buffers used for body tracking updates. */
  @SpatialSDKExperimentalAPI
  fun releaseBodyTrackingBuffers() {
    // clear() only resets position and limit. Dropping the reference is what allows the direct
    // memory to be reclaimed once nothing else holds the buffer.
    jointsBuffer?.let {
      it.clear()
      jointsBuffer = null
    }
    skeletonBuffer?.let {
      it.clear()
      skeletonBuffer = null
    }
    // A zero count makes the next updateBodyTrackingBuffersAtTime call allocate again before it
    // reads anything.
    cachedBodyJointCount = 0
  }

  /**
   * Updates the body tracking buffers at a specific time.
   *
   * @param jointPoses Output list for joint pose data (body joint poses), will be resized to
   * bodyJointCount
   * @param skeletonJoints Output list for skeleton joint hierarchy (including pose transforms), will be
   * resized to bodyJointCount
   * @param time The time at which to get the body tracking data
   * @return true if data was retrieved successfully, false otherwise
   */
  @Suppress("UNUSED") public fun updateBodyTrackingBuffersAtTime(
      jointPoses: MutableList<ControllerPose>,
      skeletonJoints: MutableList<SkeletonJoint>,
      time: Long = 0,
  ): Boolean {
    // Allocation is lazy: the first call, or the first call after a release, queries the joint
    // count and creates both buffers. If that yields 0, the update ends with false and the lists
    // stay untouched.
    if (jointsBuffer == null || cachedBodyJointCount == 0) {
      if (allocateBodyTrackingBuffers() == 0) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              logger.category,
              logger.scopeName,
              "updateBodyTrackingBuffers: failed to allocate body tracking buffers",
              emptyMap(),
          )
        }
        return false
      }
    }

    // The fields are copied into locals so the null checks below smart-cast. The rest of the
    // method then works on these references even if the fields change later.
    val jBuffer = jointsBuffer
    val sBuffer = skeletonBuffer

    if (jBuffer == null || sBuffer == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: internal error - buffers are null",
            emptyMap(),
        )
      }
      return false
    }

    // This covers buffers that exist from an earlier allocation while the cached count has been
    // reset to 0.
    if (cachedBodyJointCount == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: body tracking not initialized",
            emptyMap(),
        )
      }
      return false
    }

    // Both output lists are resized to exactly the joint count so the index writes below stay in
    // range. For example, with 5 joints a list of 3 gets 2 placeholder entries, and a list of 10
    // loses indices 5 to 9 through subList(5, 10).clear().
    val bodyJointCount = cachedBodyJointCount
    if (jointPoses.size < bodyJointCount) {
      // ensureCapacity exists only on ArrayList. Other MutableList types simply grow through
      // addAll.
      if (jointPoses is ArrayList) {
        jointPoses.ensureCapacity(bodyJointCount)
      }
      val toAdd = bodyJointCount - jointPoses.size
      jointPoses.addAll(
        List(toAdd) { ControllerPose(Pose(), 0) }
      )
    } else if (jointPoses.size > bodyJointCount) {
      jointPoses.subList(bodyJointCount, jointPoses.size).clear()
    }

    // Skeleton placeholders hold index 0, parent 0 and a default Pose(). They are overwritten only
    // when the skeleton change count moves, so a caller that passes a new list while the count is
    // unchanged gets placeholders back. Reusing the same list each frame keeps the decoded
    // hierarchy.
    if (skeletonJoints.size < bodyJointCount) {
      if (skeletonJoints is ArrayList) {
        skeletonJoints.ensureCapacity(bodyJointCount)
      }
      val toAdd = bodyJointCount - skeletonJoints.size
      skeletonJoints.addAll(
        List(toAdd) { SkeletonJoint(0, 0, Pose()) }
      )
    } else if (skeletonJoints.size > bodyJointCount) {
      skeletonJoints.subList(bodyJointCount, skeletonJoints.size).clear()
    }

    // Fill the buffers with the native body tracking data
    val result = nativeUpdateBodyTrackingBuffersAtTime(handle, jBuffer, sBuffer, time)
    // When the native fill fails, the lists have already been resized but keep earlier values or
    // placeholders, and nothing is decoded.
    if (!result) {
      return false
    }

    // Parse joint poses from buffer (32 bytes per joint: 7 floats +
    // 1 int)
    jBuffer.position(0)
    // Each joint record is read in order: position x, y, z, then orientation x, y, z, w, then a
    // status int. Joint i therefore starts at byte i * 32; joint 3, for example, starts at byte
    // 96. The relative getters advance the position, so the read order must match the native
    // layout exactly.
    for (i in 0..<bodyJointCount) {
      val px = jBuffer.getFloat()
      val py = jBuffer.getFloat()
      val pz = jBuffer.getFloat()

      val qx = jBuffer.getFloat()
      val qy = jBuffer.getFloat()
      val qz = jBuffer.getFloat()
      val qw = jBuffer.getFloat()

      // Status flags pass through unchanged as the second ControllerPose argument.
      val status = jBuffer.getInt()

      // Every slot receives a new ControllerPose, so pose objects the caller kept from an earlier
      // frame are not mutated.
      jointPoses[i] = ControllerPose(Pose(Vector3(px, py, pz), Quaternion(qw, qx, qy, qz)), status)
    }
    // Parse skeleton from buffer
    // We only need to parse the skeleton hierarchy if it has changed
    if (skeletonChangedCount != getSkeletonChangedCount()) {
      skeletonChangedCount = getSkeletonChangedCount()
      // Each skeleton record is read as a joint index int, a parent index int, a position x, y, z
      // and an orientation x, y, z, w. Joint i starts at byte i * 36; joint 3, for example, starts
      // at byte 108.
      sBuffer.position(0)
      for (i in 0..<bodyJointCount) {
        val jointIndex = sBuffer.getInt()
        val parentIndex = sBuffer.getInt()

        val posX = sBuffer.getFloat()
        val posY = sBuffer.getFloat()
        val posZ = sBuffer.getFloat()
        val quatX = sBuffer.getFloat()
        val quatY = sBuffer.getFloat()
        val quatZ = sBuffer.getFloat()
        val quatW = sBuffer.getFloat()
        skeletonJoints[i] =
            SkeletonJoint(
                jointIndex,
                parentIndex,
                Pose(Vector3(posX, posY, posZ), Quaternion(quatW, quatX, quatY, quatZ)),
            )
      }
    }
    // true means the joint poses come from this call, and the skeleton entries are current as of
    // the last change count decoded.
    return true
  }

  /**
   * Return the count of how many times the engine has updated the local skeleton
   *
   * @return The changed count
   */
  @Suppress("UNUSED")
  fun getSkeletonChangedCount(): Int = nativeGetSkeletonChangedCount(handle)

  /**
   * Set the scene layer filters for a layer.
   *
   * @param id The scene layer ID
   * @param filters A bitmask of layer filters
   */
  @Suppress("UNUSED")
  fun setLayerFilters(id: Int, filters: Int) {
    // The id is a layer id of the kind returned by the create*Layer methods, and filters is
    // forwarded as the raw bitmask.
    nativeSetLayerFilters(handle, id, filters)
  }

  /**
   * This call takes no layer id, so it sets the secure state for the scene as a whole;
   * setLayerSecure targets a single layer.
   */
  @Suppress("UNUSED")
  fun setSecureLayers(secureLayers: Boolean) {
    nativeSetSecureLayers(handle, secureLayers)
  }

  /**
   * The flag goes straight to native code, and the Kotlin side keeps no copy of it.
   */
  @Suppress("UNUSED")
  fun setSkipRender(skipRender: Boolean) {
    nativeSetSkipRender(handle, skipRender)
  }

  /**
   * internal visibility limits this call to the same module; the flag is forwarded unchanged.
   */
  @Suppress("UNUSED")
  internal fun setSuspendFrameSubmission(suspend: Boolean) {
    nativeSetSuspendFrameSubmission(handle, suspend)
  }

  /**
   * Set global scale.
   *
   * @param scale Scaling values.
   */
  fun setGlobalTransformScale(scale: Vector3) {
    // Both overloads reach the same native call. The Vector3 form only unpacks x, y and z.
    nativeSetGlobalTransformScale(handle, scale.x, scale.y, scale.z)
  }

  /**
   * Set global scale.
   *
   * @param scaleX Scaling on the x-axis
   * @param scaleY Scaling on the y-axis.
   * @param scaleZ Scaling on the z-axis.
   */
  fun setGlobalTransformScale(scaleX: Float, scaleY: Float, scaleZ: Float) {
    nativeSetGlobalTransformScale(handle, scaleX, scaleY, scaleZ)
  }

  /**
   * Set the secure flag for the layer.
   *
   * @param id The ID of the layer
   * @param secureLayer A boolean indicating whether the layer is secure or not.
   */
  fun setLayerSecure(id: Int, secureLayer: Boolean) {
    // This is the per-layer counterpart of setSecureLayers and is addressed by layer id.
    nativeSetLayerSecure(handle, id, secureLayer)
  }

  /**
   * Remove the layer with the given ID from the scene.
   *
   * @param id The scene layer ID
   */
  fun removeLayer(id: Int) {
    // Only the native layer is affected. The SceneObject that the layer was created on stays in
    // sceneObjects_.
    nativeRemoveLayer(handle, id)
  }

  /**
   * Set the scale of the layer.
   *
   * @param id The scene layer ID
   */
  fun setLayerScale(id: Int, x: Float, y: Float, z: Float) {
    // The three scale factors are sent per axis for the given layer id and are not checked here.
    nativeSetLayerScale(handle, id, x, y, z)
  }

  /**
   * Set the layer shader color scale and bias.
   *
   * @param id The scene layer ID
   * @param scaleR Red component of the scale.
   * @param scaleG Green component of the scale.
   * @param scaleB Blue component of the scale.
   * @param scaleA Alpha component of the scale.
   * @param biasR Red component of the bias.
   * @param biasG Green component of the bias.
   * @param biasB Blue component of the bias.
   * @param biasA Alpha component of the bias.
   */
  fun setLayerColorScaleBias(
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float,
  ) {
    // The eight components go through unchanged, scale RGBA first and bias RGBA second, matching
    // the native parameter order.
    nativeSetLayerColorScaleBias(
        handle,
        id,
        scaleR,
        scaleG,
        scaleB,
        scaleA,
        biasR,
        biasG,
        biasB,
        biasA,
    )
  }

  /**
   * The blend factors are raw ints passed without validation, so their meaning is defined entirely
   * on the native side.
   */
  fun setLayerAlphaBlend(
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int,
  ) {
    nativeSetLayerAlphaBlend(
        handle,
        id,
        srcFactorColor,
        dstFactorColor,
        srcFactorAlpha,
        dstFactorAlpha,
    )
  }

  /**
   * Sets the layer z index to rearrange the draw order of the layers.
   *
   * @param id The scene layer ID
   * @param zIndex The z index of the layer.
   */
  fun setLayerZIndex(id: Int, zIndex: Int) {
    // The z index is forwarded as given, and any range rules are applied natively.
    nativeSetLayerZIndex(handle, id, zIndex)
  }

  /**
   * Sets the layer clip to specify the region of the texture being drawn. The right eye values
   * default to the left eye values.
   *
   * @param id The scene layer ID
   * @param minLeftU The minimum U coordinate for the left eye
   * @param minLeftV The minimum V coordinate for the left eye
   * @param maxLeftU The maximum U coordinate for the left eye
   * @param maxLeftV The maximum V coordinate for the left eye
   * @param minRightU The minimum U coordinate for the right eye
   * @param minRightV The minimum V coordinate for the right eye
   * @param maxRightU The maximum U coordinate for the right eye
   * @param maxRightV The maximum V coordinate for the right eye
   */
  fun setLayerClip(
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float = minLeftU,
      minRightV: Float = minLeftV,
      maxRightU: Float = maxLeftU,
      maxRightV: Float = maxLeftV,
  ) {
    // The right-eye arguments default to the left-eye values, so a clip shared by both eyes needs
    // only four coordinates. For example, setLayerClip(id, 0f, 0f, 0.5f, 1f) sends U 0 to 0.5 and
    // V 0 to 1 for both eyes.
    nativeSetLayerClip(
        handle,
        id,
        minLeftU,
        minLeftV,
        maxLeftU,
        maxLeftV,
        minRightU,
        minRightV,
        maxRightU,
        maxRightV,
    )
  }

  /**
   * Each create method returns the native layer id used by the setLayer*, update* and removeLayer
   * calls. StereoMode crosses as its ordinal, so reordering that enum changes the values native
   * code receives.
   */
  fun createQuadLayer(
      sceneSwapChain: SceneSwapchain,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int =
      nativeCreateQuadLayer(
          handle,
          sceneSwapChain.handle,
          dimW,
          dimH,
          pivotX,
          pivotY,
          stereoMode.ordinal,
          sceneObject.handle,
      )

  /**
   * This follows the same path as quad creation, with radius, central angle and aspect ratio in
   * place of width and height.
   */
  fun createCylinderLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int =
      nativeCreateCylinderLayer(
          handle,
          sceneSwapChain.handle,
          radius,
          centralAngle,
          aspectRatio,
          pivotX,
          pivotY,
          stereoMode.ordinal,
          sceneObject.handle,
      )

  /**
   * Equirect layers take a horizontal angle plus separate upper and lower vertical angles; the
   * stereo mode again crosses as its ordinal.
   */
  fun createEquirectLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject,
  ): Int =
      nativeCreateEquirectLayer(
          handle,
          sceneSwapChain.handle,
          radius,
          centralHorizontalAngle,
          upperVerticalAngle,
          lowerVerticalAngle,
          pivotX,
          pivotY,
          stereoMode.ordinal,
          sceneObject.handle,
      )

  /**
   * Creates a fisheye projection layer on the specified [SceneObject]. The layer maps a 2D texture
   * from a swap-chain onto the surface of the object using polynomial fisheye mapping.
   *
   * @param sceneSwapChain The [SceneSwapchain] providing the texture to map.
   * @param stereoMode The [StereoMode] describing how the swap-chain stores content for each eye.
   * @param coeffs Polynomial coefficients describing the fisheye mapping.
   * @param fovHalfAngleRad Half-angle of the field of view, in radians.
   * @param scaleX Horizontal scale for the fisheye projection.
   * @param scaleY Vertical scale for the fisheye projection.
   * @param biasX Horizontal bias/offset in normalized texture space.
   * @param biasY Vertical bias/offset in normalized texture space.
   * @param skew Skew factor applied to the fisheye projection.
   * @param sceneObject The target [SceneObject] to receive the layer.
   * @return Identifier of the created layer.
   */
  @SpatialSDKExperimentalAPI
  fun createFisheyeLayer(
      sceneSwapChain: SceneSwapchain,
      stereoMode: StereoMode,
      coeffs: FloatArray,
      fovHalfAngleRad: Float,
      scaleX: Float,
      scaleY: Float,
      biasX: Float,
      biasY: Float,
      skew: Float,
      sceneObject: SceneObject,
  ): Int {
    // Validation runs before the native call. An array with 0 or with 17 coefficients throws
    // IllegalArgumentException and no layer is created, while 1 to 16 coefficients pass.
    require(coeffs.size in 1..SceneFisheyeLayer.COEFF_COUNT) {
      "Fisheye polynomial requires 1..16 coefficients, got ${coeffs.size}"
    }
    // The coefficient array is handed to native code as it is, with no reordering or padding.
    return nativeCreateFisheyeLayer(
        handle,
        sceneSwapChain.handle,
        stereoMode.ordinal,
        coeffs,
        fovHalfAngleRad,
        scaleX,
        scaleY,
        biasX,
        biasY,
        skew,
        sceneObject.handle,
    )
  }

  /**
   * Unlike the create methods, the quad, cylinder and equirect updates take stereoMode as a raw
   * Int, so callers pass the StereoMode ordinal themselves. updateFisheyeLayer takes the enum
   * instead.
   */
  fun updateQuadLayer(
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) = nativeUpdateQuadLayer(handle, id, dimW, dimH, pivotX, pivotY, stereoMode)

  /**
   * The parameters are the cylinder create parameters minus the swapchain and SceneObject, with
   * the layer id in front.
   */
  fun updateCylinderLayer(
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) = nativeUpdateCylinderLayer(handle, id, radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode)

  /**
   * The equirect update mirrors the create call, keyed by layer id, with stereoMode as a raw Int.
   */
  fun updateEquirectLayer(
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) = nativeUpdateEquirectLayer(
      handle,
      id,
      radius,
      centralHorizontalAngle,
      upperVerticalAngle,
      lowerVerticalAngle,
      pivotX,
      pivotY,
      stereoMode,
  )

  /**
   * Updates an existing fisheye projection layer with new mapping parameters.
   *
   * @param id Identifier of the fisheye layer to update.
   * @param coeffs Polynomial coefficients describing the fisheye mapping.
   * @param fovHalfAngleRad Half-angle of the field of view, in radians.
   * @param scaleX Horizontal scale for the fisheye projection.
   * @param scaleY Vertical scale for the fisheye projection.
   * @param biasX Horizontal bias/offset in normalized texture space.
   * @param biasY Vertical bias/offset in normalized texture space.
   * @param skew Skew factor applied to the fisheye projection.
   * @param stereoMode The [StereoMode] describing how the swap-chain stores content for each eye.
   */
  @SpatialSDKExperimentalAPI
  fun updateFisheyeLayer(
      id: Int,
      coeffs: FloatArray,
      fovHalfAngleRad: Float,
      scaleX: Float,
      scaleY: Float,
      biasX: Float,
      biasY: Float,
      skew: Float,
      stereoMode: StereoMode,
  ) {
    // The same bound of 1 to 16 coefficients applies as at creation, and it is checked before
    // anything reaches native code.
    require(coeffs.size in 1..SceneFisheyeLayer.COEFF_COUNT) {
      "Fisheye polynomial requires 1..16 coefficients, got ${coeffs.size}"
    }
    // Unlike its siblings, this update converts the StereoMode enum to its ordinal itself.
    nativeUpdateFisheyeLayer(
        handle,
        id,
        coeffs,
        fovHalfAngleRad,
        scaleX,
        scaleY,
        biasX,
        biasY,
        skew,
        stereoMode.ordinal,
    )
  }

  /**
   * Inserts an already existing SceneObject into the scene.
   *
   * @param sceneObject The SceneObject to be added.
   */
  fun addObject(sceneObject: SceneObject) {
    // The registry is keyed by native handle, and put replaces any object stored earlier under the
    // same handle. Input routing looks objects up here, so an object never added here receives no
    // onInput, click, hover or drag events.
    sceneObjects_.put(sceneObject.handle, sceneObject)
  }

  /**
   * The object is unregistered without being destroyed, so the caller keeps responsibility for its
   * native resources.
   */
  fun removeObject(sceneObject: SceneObject) {
    // Removal is by handle, so whatever instance is stored under that handle is dropped.
    sceneObjects_.remove(sceneObject.handle)
  }

  /**
   * Removes the SceneObject from the scene and destroys it if it was registered.
   *
   * @param sceneObject The SceneObject to be deleted.
   */
  fun destroyObject(sceneObject: SceneObject) {
    // The entry under the handle is removed in every case, but destroy() runs only when that entry
    // was this same instance by identity. An object that was never added is therefore left alive.
    if (sceneObjects_.remove(sceneObject.handle) === sceneObject) {
      sceneObject.destroy()
    }
  }

  /**
   * Checks if the SceneObject is part of the current Scene.
   *
   * @param sceneObject The SceneObject to be checked.
   * @return True if the Scene contains it, false otherwise.
   */
  fun hasObject(sceneObject: SceneObject): Boolean {
    // Membership is checked by handle, so a different instance with the same handle also counts as
    // present.
    return sceneObjects_.containsKey(sceneObject.handle)
  }

  /**
   * Called when no ray intersection was found for an input source. Stops the input on the
   * previously focused SceneObject if no button is pressed.
   *
   * @param sourceOfInput The source of input
   * @param changedIn The button bits that have changed
   * @param buttonState The current button state
   */
  fun onNoIntersectionInput(
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
  ) {
    // This branch runs only when no click button is down and the source has a focus entry. While a
    // button is held, focus is kept, so a drag that leaves every object is not interrupted.
    if ((buttonState and ButtonBits.allButtonClickMask) == 0 &&
        lastFocusedSceneObject_.containsKey(sourceOfInput)) {
      // The focus map can hold null, which onInput stores after a ray hits nothing registered. In
      // that case only the entry is removed.
      val sceneObject = lastFocusedSceneObject_[sourceOfInput]
      if (sceneObject != null) {
        unresolvedInputSceneObjects_.add(sceneObject)
        // The click time stored by onInput for this source is passed to stopInput.
        val lastClick = lastClicked_[sourceOfInput]!!
        sceneObject.stopInput(sourceOfInput, lastClick)
      }
      // With the focus removed, the next onInput for this source sees no previous object and does
      // not call stopInput a second time.
      lastFocusedSceneObject_.remove(sourceOfInput)
    }
  }

  /**
   * Forwards ray-intersection results for an input source to the hit SceneObject.
   *
   * @param hitInfo Information about the hit, including the hit SceneObject.
   * @param sourceOfInput The id of the Input that was updated.
   * @param changedIn The button bits that changed.
   * @param buttonState The current button state
   * @return the result of the SceneObject's input handling, or false if no SceneObject handled it.
   */
  fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
  ): Boolean {
    // clickChanged holds the click bits that changed in this event, and clickDown holds the click
    // bits currently down. A press has both non-zero, a release has a change with nothing down,
    // and a drag has bits down with no change.
    val clickChanged = changedIn and ButtonBits.allButtonClickMask
    val clickDown = buttonState and ButtonBits.allButtonClickMask
    // A timestamp is recorded the first time a source appears and on every press. That guarantees
    // the lastClicked_ reads with !! below find an entry.
    if (!lastClicked_.containsKey(sourceOfInput) || (clickChanged != 0 && clickDown != 0)) {
      lastClicked_[sourceOfInput] = SystemClock.uptimeMillis()
    }
    var handled = false
    // The hit object is looked up in the registry, so a hit on an unregistered handle behaves like
    // a hit on nothing.
    val newSceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    val oldSceneObject = lastFocusedSceneObject_[sourceOfInput]
    // Drag case: the event goes to the object focused when the drag began, not to the one under
    // the ray, and focus stays unchanged. If that object was unregistered in the meantime, the
    // event is dropped and false is returned. For example, changedIn = 0 with a click bit set in
    // buttonState takes this branch.
    if (clickChanged == 0 && clickDown != 0) {
      // Drag
      if (oldSceneObject == null || sceneObjects_[oldSceneObject.handle] == null) {
        return false
      }
      val lastClick = lastClicked_[sourceOfInput]!!
      handled = oldSceneObject.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClick)
      unresolvedInputSceneObjects_.add(oldSceneObject)

      // A drag returns here, before the focus-change logic, so focus stays on the object that
      // received the press.
      return handled
    }

    // This handles a focus change: from an object to nothing, from nothing to an object, or from
    // one object to another. The old object gets stopInput and is queued so its callbacks still
    // fire in resolveInput.
    if (
        (newSceneObject == null && oldSceneObject != null) ||
            (newSceneObject != null && oldSceneObject == null) ||
            (newSceneObject != null && oldSceneObject != null && newSceneObject != oldSceneObject)
    ) {
      // new different object, stop
      if (oldSceneObject != null) {
        val lastClick = lastClicked_[sourceOfInput]!!
        oldSceneObject.stopInput(sourceOfInput, lastClick)
        unresolvedInputSceneObjects_.add(oldSceneObject)
      }
    }

    // valueResult stays null unless a new object handles the event, so a miss returns false.
    var valueResult: Boolean? = null
    if (newSceneObject != null) {
      val lastClick = lastClicked_[sourceOfInput]!!
      valueResult = newSceneObject.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClick)
      unresolvedInputSceneObjects_.add(newSceneObject)
    }

    // The new focus is stored even when it is null, so a later onNoIntersectionInput finds the key
    // and clears it.
    lastFocusedSceneObject_[sourceOfInput] = newSceneObject
    // The return value is the hit object's own answer from onInput, or false when nothing
    // registered was hit.
    return valueResult ?: false
  }

  /** Fire callbacks for all input events that were processed */
  fun resolveInput() {
    // Each object queued since the last call is resolved once, in the order it was first touched,
    // because the set ignores duplicates and keeps insertion order. Call this after all onInput
    // and onNoIntersectionInput calls for the frame.
    for (obj in unresolvedInputSceneObjects_) {
      obj.resolveInput()
    }
    // Clearing starts the next batch empty, and any object touched again will be queued again.
    unresolvedInputSceneObjects_.clear()
  }

  /**
   * Forwards a click-down event to the hit SceneObject.
   *
   * @param hitInfo The hit information for the input.
   * @param sourceOfInput The source of the input.
   */
  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    // Click-down, click, hover and drag-move events go straight to the registered object. They
    // change neither focus nor click times, and they queue nothing for resolveInput.
    val sceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    if (sceneObject != null) {
      sceneObject.onClickDown(hitInfo, sourceOfInput)
    }
  }

  /**
   * Forwards a click event to the hit SceneObject.
   *
   * @param hitInfo The hit information for the input.
   * @param sourceOfInput The source of the input.
   */
  fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    // An unregistered or missing handle in the hit silently drops the click.
    val sceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    if (sceneObject != null) {
      sceneObject.onClick(hitInfo, sourceOfInput)
    }
  }

  /**
   * Forwards the start of a hover to the SceneObject.
   *
   * @param sceneObjectHandle The handle of the SceneObject.
   * @param sourceOfInput The source entity causing the hover.
   */
  fun onHoverStart(sceneObjectHandle: Long, sourceOfInput: Entity) {
    // Hover events carry the object handle directly instead of a HitInfo, but they use the same
    // registry lookup.
    val sceneObject = sceneObjects_[sceneObjectHandle]
    if (sceneObject != null) {
      sceneObject.onHoverStart(sourceOfInput)
    }
  }

  /**
   * Forwards the end of a hover to the SceneObject.
   *
   * @param sceneObjectHandle The handle of the SceneObject.
   * @param sourceOfInput The source entity causing the hover.
   */
  fun onHoverStop(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val sceneObject = sceneObjects_[sceneObjectHandle]
    if (sceneObject != null) {
      sceneObject.onHoverStop(sourceOfInput)
    }
  }

  /**
   * Forwards a drag move to the hit SceneObject.
   *
   * @param hitInfo The hit information for the input.
   * @param sourceOfInput The source of the input.
   * @param buttonState The button state.
   */
  fun onDragMove(hitInfo: HitInfo, sourceOfInput: Entity, buttonState: Int) {
    // buttonState is forwarded as given, and focus is not consulted, unlike the drag branch of
    // onInput.
    val sceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    if (sceneObject != null) {
      sceneObject.onDragMove(hitInfo, sourceOfInput, buttonState)
    }
  }

  /**
   * Returns the last set view origin.
   *
   * @return The view origin as a Vector3.
   */
  fun getViewOrigin(): Vector3 = Vector3(lastViewOriginX, lastViewOriginY, lastViewOriginZ)

  /**
   * Sets a view origin, given only by x, y, z coordinates. The rotation stays the view origin's
   * current one.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @param z The z coordinate.
   */
  fun setViewOrigin(x: Float, y: Float, z: Float) {
    // The values are stored before they are sent, so getViewOrigin returns what was last set here
    // rather than anything read back from native code. Before any call it returns (0, 0, 0).
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    // The rotation is kept: the viewer pose already includes it, so taking the viewer's yaw would
    // turn the player by the head's own turn.
    nativeSetViewOrigin(
        handle,
        lastViewOriginX,
        lastViewOriginY,
        lastViewOriginZ,
        lastViewOriginDegRotation,
    )
  }

  /**
   * Sets a view origin, given by x, y, z coordinates and rotation around the Y-axis.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @param z The z coordinate.
   * @param degRotation The rotation in degrees around the Y-axis.
   */
  fun setViewOrigin(
      x: Float,
      y: Float,
      z: Float,
      degRotation: Float,
  ) {
    // The explicit rotation overload stores all four values and forwards them unchanged.
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    lastViewOriginDegRotation = degRotation
    nativeSetViewOrigin(
        handle,
        lastViewOriginX,
        lastViewOriginY,
        lastViewOriginZ,
        lastViewOriginDegRotation,
    )
  }

  /**
   * Moves and rotates the view origin relative to the current viewer pose.
   *
   * @param deltaMove The amount to move forward or backward.
   * @param deltaRotation The amount to rotate about the Y-axis.
   */
  fun updateViewOrigin(deltaMove: Float, deltaRotation: Float) {
    // Only Y comes from the stored origin. X and Z start from the viewer's current position, so
    // each call moves relative to where the viewer is now.
    val viewOrigin = getViewOrigin()
    val pose = getViewerPose()
    // The new heading is the view origin's rotation plus deltaRotation. The viewer pose already
    // includes that rotation, so its yaw would count the head's own turn twice.
    val newDegRotation = lastViewOriginDegRotation + deltaRotation

    // Calculate new position based on forward movement
    val newRotationInRadians = Math.toRadians(newDegRotation.toDouble())

    // Transform movement from local space to world space using new rotation
    val forwardX = (deltaMove * sin(newRotationInRadians)).toFloat()
    // A heading of 0 moves along +Z and a heading of 90 along +X. For example, a viewer at (1, y,
    // 1) with heading 0, deltaRotation 90 and deltaMove 2 gets heading 90, forwardX = 2 * sin(90°)
    // = 2 and forwardZ ≈ 0, so the new X is 3 and Z stays about 1.
    val forwardZ = (deltaMove * cos(newRotationInRadians)).toFloat()

    val newX = pose.t.x + forwardX
    val newZ = pose.t.z + forwardZ

    // The call goes through the four-argument setViewOrigin so the cached fields and the native
    // state stay in step.
    setViewOrigin(newX, viewOrigin.y, newZ, newDegRotation)
  }

  /** Access current view origin rotation angle. */
  fun getViewSceneRotation(): Float = lastViewOriginDegRotation

  /**
   * Sets the lighting environment of the Scene.
   *
   * @param ambientColor The color of the ambient lighting.
   * @param sunColor The color of the sun lighting.
   * @param sunDirection The direction of the sun lighting.
   * @param environmentIntensity The intensity of the environment lighting.
   */
  fun setLightingEnvironment(
      ambientColor: Vector3,
      sunColor: Vector3,
      sunDirection: Vector3,
      environmentIntensity: Float = 1.0F,
  ) {
    // Each vector is unpacked into three floats, and environmentIntensity defaults to 1.0 when
    // omitted.
    nativeSetLightingEnvironment(
        handle,
        ambientColor.x,
        ambientColor.y,
        ambientColor.z,
        sunColor.x,
        sunColor.y,
        sunColor.z,
        sunDirection.x,
        sunDirection.y,
        sunDirection.z,
        environmentIntensity,
    )
  }

  /**
   * The flag is forwarded as given; isSystemPassthroughEnabled reports a separate runtime value
   * that is read once.
   */
  fun enablePassthrough(enabled: Boolean) {
    nativeEnablePassthrough(handle, enabled)
  }

  /**
   * This is a plain pass-through; nothing is cached on the Kotlin side.
   */
  fun enableHolePunching(enabled: Boolean) {
    nativeEnableHolePunching(handle, enabled)
  }

  /**
   * Draws a debug line between two points in 3D space.
   *
   * @param from The starting point of the line.
   * @param to The ending point of the line.
   * @param color The color of the line.
   * @param displayCount The display count of the line.
   */
  fun drawDebugLine(from: Vector3, to: Vector3, color: Color, displayCount: Int) {
    // The single-color overload sends the same ARGB int as both start and end color, so the line
    // is drawn in one color.
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        color.toArgb(),
        color.toArgb(),
        displayCount,
    )
  }

  /**
   * Draws a debug line between two points in 3D space.
   *
   * @param from The starting point of the line.
   * @param to The ending point of the line.
   * @param startColor The color of the point at the start of the line.
   * @param endColor The color of the point at the end of the line.
   * @param displayCount The display count of the line.
   */
  fun drawDebugLine(
      from: Vector3,
      to: Vector3,
      startColor: Color,
      endColor: Color,
      displayCount: Int,
  ) {
    // The two-color overload converts each Color to a packed ARGB int with toArgb before sending.
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        startColor.toArgb(),
        endColor.toArgb(),
        displayCount,
    )
  }

  /**
   * Sets the environment file for image based lighting in the Scene.
   *
   * @param envFilename The name of the environment file.
   */
  fun updateIBLEnvironment(envFilename: String) {
    // The file name string is sent unchanged, and resolving it to a file is left to native code.
    nativeUpdateIBLEnvironment(handle, envFilename)
  }

  /**
   * Sets a global shader attribute.
   *
   * @param name The name of the global shader variable.
   * @param value The value of the global shader variable.
   */
  fun setGlobalAttribute(name: String, value: Vector4) {
    // Only Vector4 attributes can be set here, and the components are sent as x, y, z, w.
    nativeSetGlobalAttributeVector4(handle, name, value.x, value.y, value.z, value.w)
  }

  /**
   * Clears a global shader attribute.
   *
   * @param name The name of the global shader variable.
   */
  fun clearGlobalAttribute(name: String) {
    nativeClearGlobalAttribute(handle, name)
  }

  /** Clears all global shader attributes. */
  fun clearAllGlobalAttributes() {
    nativeClearAllGlobalAttributes(handle)
  }

  /**
   * Plays a sound asset.
   *
   * @param soundAsset The audio asset to be played.
   * @param volume The volume to play the sound at.
   */
  fun playSound(soundAsset: SceneAudioAsset, volume: Float = 1.0F) {
    // This non-spatial play passes a null channel, so the sound cannot later be targeted by
    // stopSound, setSoundVolume or setSoundPitch. Looping is false.
    nativePlaySceneAudio(handle, null, soundAsset.handle, volume, false)
  }

  /**
   * Plays the provided sound asset at the given position.
   *
   * @param soundAsset The audio asset to be played.
   * @param position The position to play the sound at.
   * @param volume The volume to play the sound at.
   */
  fun playSound(soundAsset: SceneAudioAsset, position: Vector3, volume: Float = 1.0F) {
    // The sound plays at a fixed world position that does not follow anything, with no channel and
    // no looping.
    nativePlaySpatialSceneAudio(
        handle,
        null,
        soundAsset.handle,
        volume,
        position.x,
        position.y,
        position.z,
        false,
    )
  }

  /**
   * Plays a sound attached to an entity in the scene.
   *
   * @param soundfile: The audio asset to be played.
   * @param entity: The entity to which the audio follows.
   * @param volume: Customizable volume to play the sound file.
   */
  fun playSound(soundfile: SceneAudioAsset, entity: Entity, volume: Float = 1.0F) {
    // The entity-attached overloads pass entity.id so the sound follows that entity. This one has
    // no channel and does not loop.
    nativePlaySpatialSceneAudio(
        handle,
        null,
        soundfile.handle,
        volume,
        entity.id,
        false,
    )
  }

  /**
   * Plays a sound attached to an entity in the scene.
   *
   * @param soundfile: The audio asset to be played.
   * @param entity: The entity to which the audio follows.
   * @param volume: Customizable volume to play the sound file.
   * @param channel: Label to target the SceneAudio node for volume and pitch changes.
   */
  fun playSound(soundfile: SceneAudioAsset, entity: Entity, volume: Float = 1.0F, channel: String) {
    // A named channel lets stopSound, setSoundVolume and setSoundPitch address this sound later.
    nativePlaySpatialSceneAudio(
        handle,
        channel,
        soundfile.handle,
        volume,
        entity.id,
        false,
    )
  }

  /**
   * Plays a sound attached to an entity in the scene.
   *
   * @param soundfile: The audio asset to be played.
   * @param entity: The entity to which the audio follows.
   * @param volume: Customizable volume to play the sound file.
   * @param channel: Label to target the SceneAudio node for volume and pitch changes.
   * @param looping: whether the sound loops
   */
  fun playSound(
      soundfile: SceneAudioAsset,
      entity: Entity,
      volume: Float,
      channel: String,
      looping: Boolean,
  ) {
    // This is the only entity-attached overload that exposes looping, and volume has no default
    // here.
    nativePlaySpatialSceneAudio(
        handle,
        channel,
        soundfile.handle,
        volume,
        entity.id,
        looping,
    )
  }

  /**
   * Plays a 2D background sound.
   *
   * @param soundAsset The audio asset to be played.
   * @param volume The volume to play the sound at.
   * @param looping whether the sound loops
   */
  fun playBackgroundSound(soundAsset: SceneAudioAsset, volume: Float, looping: Boolean) {
    // Background playback is stopped with stopBackgroundSound instead of a channel name.
    nativePlayBackgroundSceneAudio(handle, soundAsset.handle, volume, looping)
  }

  /** Stops the background sound. */
  fun stopBackgroundSound() {
    nativeStopBackgroundSound(handle)
  }

  /**
   * Stops the sound playing on the given channel.
   * @param channel The name of the channel.
   */
  fun stopSound(channel: String) {
    nativeStopSound(handle, channel)
  }

  /**
   * Allows customizable sound volume on node interfaces.
   *
   * @param channel: Label for the audio channel placed in the playSound function.
   * @param volume: Customizable volume to play the sound file.
   */
  fun setSoundVolume(channel: String, volume: Float) {
    nativeSetVolume(handle, channel, volume)
  }

  /**
   * Allows customizable sound pitch on node interfaces.
   *
   * @param channel: Label for the audio channel placed in the playSound function.
   * @param pitch: Customizable pitch to play the sound file.
   */
  fun setSoundPitch(channel: String, pitch: Float) {
    nativeSetPitch(handle, channel, pitch)
  }

  /**
   * Allows enabling/disabling audio
   *
   * @param enabled: whether audio is enabled.
   */
  fun setAudioEnabled(enabled: Boolean) {
    nativeSetAudioEnabled(handle, enabled)
  }

  /**
   * internal visibility limits this call to the same module; the focus flag is forwarded
   * unchanged.
   */
  internal fun setAudioFocused(focused: Boolean) {
    nativeSetAudioFocused(handle, focused)
  }

  /** Sets the reference space for the Scene. See [ReferenceSpace] for more information. */
  fun setReferenceSpace(space: ReferenceSpace) {
    nativeSetReferenceSpace(handle, space.space)
  }

  /**
   * The native reset runs here; getSessionStartPose then reads the current value from native code.
   */
  fun resetSessionStartPose() = nativeResetSessionStartPose(handle)

  /** Returns the session start pose. */
  fun getSessionStartPose(): Pose = nativeGetSessionStartPose(handle)

  /** Sets the [Lut] applied to passthrough, or clears it when null. */
  fun setPassthroughLUT(lut: Lut?) {
    // Only the Lut's table array crosses to native code, and a null Lut sends null.
    nativeSetPassthroughLut(handle, lut?.table)
  }

  /** Perform a line segment intersection test. */
  fun lineSegmentIntersect(from: Vector3, to: Vector3): HitInfo? {
    // The intersection needs the current data model. If EntityContext has none, null is returned
    // without calling native code, which a caller cannot tell apart from a miss.
    val dm = EntityContext.getDataModel() ?: return null
    return nativeLineSegmentIntersect(handle, dm.handle, from.x, from.y, from.z, to.x, to.y, to.z)
  }

  /** Perform a ray arc intersection test. */
  fun rayArcIntersect(
      from: Vector3,
      forward: Vector3,
      gravity: Vector3,
      steps: Int,
      color: Color = Color.valueOf(0),
  ): HitInfo? {
    // The plain arc test is the duration variant with a fixed duration of 1.
    return rayArcIntersectForDuration(from, forward, gravity, steps, 1f, color)
  }

  /** Perform a ray arc intersection test. */
  fun rayArcIntersectForDuration(
      from: Vector3,
      forward: Vector3,
      gravity: Vector3,
      steps: Int,
      duration: Float,
      color: Color = Color.valueOf(0),
  ): HitInfo? {
    // This fails fast on zero, negative, infinite or NaN durations. NaN makes both comparisons
    // false, and infinity exceeds Float.MAX_VALUE.
    require(abs(duration) <= Float.MAX_VALUE && duration > 0)
    // As with lineSegmentIntersect, a missing data model returns null before any native call is
    // made.
    val dm = EntityContext.getDataModel() ?: return null
    return nativeRayArcIntersect(
        handle,
        dm.handle,
        from.x,
        from.y,
        from.z,
        forward.x,
        forward.y,
        forward.z,
        gravity.x,
        gravity.y,
        gravity.z,
        steps,
        duration,
        color.toArgb(),
    )
  }

  /** Tick the updates to the state of the MR scene engine. */
  fun tickMRScene() {
    // Each call forwards one tick, and how often to tick is up to the caller.
    nativeTickMRScene(handle)
  }

  /**
   * Get room layout information.
   *
   * @param anchorHandle The handle of the anchor
   * @return the room layout information
   */
  fun getSpaceRoomLayout(anchorHandle: Long): Anchor.RoomLayout =
      nativeGetSpaceRoomLayout(handle, anchorHandle)

  /**
   * Requests a scene capture.
   *
   * @return a future that will be resolved when the capture request has completed
   */
  fun requestSceneCapture(): CompletableFuture<Unit> = nativeRequestSceneCapture(handle)

  /**
   * Get the triangle mesh for the given anchor.
   *
   * @param anchorHandle The handle of the anchor
   * @return the triangle mesh for the anchor
   */
  fun getSpaceTriangleMesh(anchorHandle: Long): Anchor.SpaceTriangleMesh =
      nativeGetSpaceTriangleMesh(handle, anchorHandle)

  /**
   * Discover spaces based on the given FetchOptions.
   *
   * @param fetchOptions FetchOptions describing the discovery queries.
   * @return A future that will receive all the Anchors that were discovered.
   */
  fun discoverSpaces(fetchOptions: Anchor.FetchOptions): CompletableFuture<Array<Anchor>> =
      nativeDiscoverSpaces(handle, fetchOptions)

  /**
   * Enable or disable a space component.
   *
   * @param anchorHandle The handle of the anchor
   * @param type The component type to enable or disable
   * @param enable Whether to enable or disable the component
   * @param timeoutNs Timeout in nanoseconds
   * @return A future that completes when the change has been applied
   */
  fun setSpaceComponentStatus(
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long = 0L,
  ): CompletableFuture<Void> =
      nativeSetSpaceComponentStatus(handle, anchorHandle, type, enable, timeoutNs)

  /**
   * Get the containing spaces for the given anchor.
   *
   * @param anchorHandle The handle of the anchor
   * @return the UUIDs of the contained spaces.
   */
  fun getSpaceContainer(anchorHandle: Long): Array<UUID> =
      nativeGetSpaceContainer(handle, anchorHandle)

  /**
   * Get all semantic labels for the given anchor.
   *
   * @param anchorHandle The handle of the anchor
   * @return The labels, split at commas
   */
  fun getAnchorSemanticLabels(anchorHandle: Long): List<String> =
      nativeGetAnchorSemanticLabels(handle, anchorHandle).split(",")

  /**
   * The methods that take an anchor handle use a Long, while the index-based methods below take an
   * Int position within the last anchor query.
   */
  fun getAnchorBoundingBox3D(anchorHandle: Long): Bound3D = nativeGetAnchorBoundingBox3D(handle, anchorHandle)

  /**
   * This is the Bound2D counterpart of the method above and is keyed by anchor handle.
   */
  fun getAnchorBoundingBox2D(anchorHandle: Long): Bound2D = nativeGetAnchorBoundingBox2D(handle, anchorHandle)

  /**
   * The boundary is returned as the array the native call produces.
   */
  fun getAnchorBoundary2D(anchorHandle: Long): Array<Vector2> = nativeGetAnchorBoundary2D(handle, anchorHandle)

  /**
   * Get the pose of the given anchor.
   *
   * @param anchorHandle The handle of the anchor
   * @return Pose
   */
  fun getAnchorPose(anchorHandle: Long): Pose = nativeGetAnchorPose(handle, anchorHandle)

  /** Initiate query to discover all object anchors in the environment. */
  internal fun queryAllObjectAnchors() = nativeQueryAllObjectAnchors(handle)

  /** Initiate query to discover all plane anchors in the environment. */
  internal fun queryAllPlaneAnchors() = nativeQueryAllPlaneAnchors(handle)

  /** Initiate query to discover all anchors in the environment. */
  internal fun queryAllAnchors() = nativeQueryAllAnchors(handle)

  /** Check if the current anchor query operation is complete. */
  internal fun isQueryAllAnchorsComplete(): Boolean = nativeIsQueryAllAnchorsComplete(handle)

  /** Get the total number of discovered anchors. */
  internal fun getNumberOfAnchors(): Int = nativeGetNumberOfAnchors(handle)

  /**
   * Unlike the handle overload, which splits on commas ("a,b" becomes ["a", "b"]), this returns
   * the raw string. Kotlin picks the overload by argument type, so an Int argument always selects
   * this index form.
   */
  fun getAnchorSemanticLabels(index: Int): String = nativeGetAnchorSemanticLabels(handle, index)

  /** Get the UUID of an anchor at the specified index. */
  internal fun getAnchorUUID(index: Int): String = nativeGetAnchorUUID(handle, index)

  /** Get the 3D bounding box of an anchor at the specified index. */
  internal fun getAnchorBound3D(index: Int): Bound3D = nativeGetAnchorBound3D(handle, index)

  /** Get the 2D bounding box of an anchor at the specified index. */
  internal fun getAnchorBound2D(index: Int): Bound2D = nativeGetAnchorBound2D(handle, index)

  /**
   * The same Long-versus-Int overload rule applies as for getAnchorSemanticLabels: an Int argument
   * resolves here and is treated as a query index.
   */
  fun getAnchorPose(index: Int): Pose = nativeGetAnchorPose(handle, index)

  /** Create a user-defined anchor at the specified pose. */
  internal fun createUserAnchor(pose: Pose): Int =
      nativeCreateUserAnchor(handle, pose.t.x, pose.t.y, pose.t.z, pose.q.x, pose.q.y, pose.q.z, pose.q.w)

  /** Delete a user-defined anchor by its ID. */
  internal fun deleteUserAnchor(anchorId: Int) = nativeDeleteUserAnchor(handle, anchorId)

  /**
   * The data model handle goes with the call, and the native Boolean is returned unchanged.
   */
  fun processQueries(dataModel: DataModel): Boolean = nativeProcessQueries(handle, dataModel.handle)

  /**
   * The Color4 components are sent as separate red, green, blue and alpha floats.
   */
  fun setBackfillColor(color: Color4) =
      nativeSetBackfillColor(handle, color.red, color.green, color.blue, color.alpha)

  /**
   * The minimum and maximum depth are forwarded without any ordering check.
   */
  fun setDepthParams(minDepth: Float, maxDepth: Float) = nativeSetDepthParams(handle, minDepth, maxDepth)

  /** Sets the pose of the virtual camera. */
  fun setVirtualCameraPose(pose: Pose) {
    // The quaternion is sent w first, then x, y, z, matching this native signature.
    // createUserAnchor sends x, y, z, w instead, so the order has to be checked for each native
    // call.
    nativeSetVirtualCameraPose(
        handle,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.w,
        pose.q.x,
        pose.q.y,
        pose.q.z,
    )
  }

  /** Toggles virtual camera in the app. */
  fun enableVirtualCamera(enable: Boolean) {
    nativeEnableVirtualCamera(handle, enable)
  }

  /** Get the eye offsets for the current frame. */
  val eyeOffsets: Pair<Vector3, Vector3>
    /**
     * The getter is marked experimental and makes a native call on every access; nothing is
     * cached.
     */
    @SpatialSDKExperimentalAPI get() = nativeGetEyeOffsets(handle)

  /** Get the pose of the viewer. */
  fun getViewerPose(): Pose = nativeGetViewerPose(handle)

  /** Get the number of objects in the scene. */
  val numberOfObjects: Int
    get() = sceneObjects_.size

  /**
   * This is a plain pass-through; no tracker state is kept in Kotlin.
   */
  fun enableMrPlaneTracker(enabled: Boolean) {
    nativeEnableMrPlaneTracker(handle, enabled)
  }

  /**
   * The current mode is mirrored in Kotlin so that repeated calls with the same mode do nothing,
   * not even the native call.
   */
  private var currentDepthMode: EnvironmentDepthMode =
      EnvironmentDepthMode.OFF

  /**
   * This holds the depth-only quad used in OCCLUSION mode and is null in the other modes.
   */
  private var depthMesh: SceneObject? = null

  fun setEnvironmentDepthMode(mode: EnvironmentDepthMode) {
    if (currentDepthMode != mode) {
      currentDepthMode = mode
      // Native environment depth is on for both OCCLUSION and TEXTURE_ONLY; only OFF turns it off.
      val enable = mode != EnvironmentDepthMode.OFF
      nativeEnableEnvironmentDepth(handle, enable)
      when (mode) {
        EnvironmentDepthMode.OCCLUSION -> {
          // Occlusion creates a single-sided 0.1 by 0.1 quad with a depth-only material and
          // frustum culling turned off, so it is never culled against the view. It is created once
          // and kept while the mode stays OCCLUSION.
          if (depthMesh == null) {
            depthMesh =
                SceneObject(
                        this,
                        SceneMesh.singleSidedQuad(0.1f, 0.1f, SceneMaterial.depthOnly(true)),
                        "depth",
                        null,
                    )
                    .also { depthObj -> depthObj.shouldFrustumCull(false) }
          }
        }

        EnvironmentDepthMode.OFF,
        EnvironmentDepthMode.TEXTURE_ONLY -> {
          // Leaving occlusion passes the quad to destroyObject, which destroys it only if it is
          // registered under its handle, and the field is cleared either way. For example, going
          // from OCCLUSION to TEXTURE_ONLY keeps native depth on but drops the quad.
          if (depthMesh != null) {
            destroyObject(depthMesh!!)
          }
          depthMesh = null
        }
      }
    }
  }

  /**
   * The Boolean shortcut maps true to OCCLUSION and false to OFF, so TEXTURE_ONLY is reachable
   * only through setEnvironmentDepthMode.
   */
  fun enableEnvironmentDepth(enabled: Boolean) {
    setEnvironmentDepthMode(
        if (enabled) EnvironmentDepthMode.OCCLUSION else EnvironmentDepthMode.OFF
    )
  }

  /**
   * The cached rate changes only when native code accepts the request; on false the earlier value
   * stays.
   */
  fun setPreferredDisplayRate(rate: Float): Boolean {
    return if (nativeSetPreferredDisplayRate(handle, rate)) {
          displayRate = rate
            true
        } else false
  }

  /**
   * The exact-rate request updates the same cached rate, again only on acceptance.
   */
  fun requestExactDisplayRate(rate: Float): Boolean {
    return if (nativeSetExactDisplayRate(handle, rate)) {
      displayRate = rate
      true
    } else false
  }

  /**
   * This returns the last accepted rate, or 90 if no request has succeeded, and does not read
   * anything back from the runtime.
   */
  fun getConfirmedFrameRate(): Float {
    return displayRate
  }

  /**
   * This is the starting value reported before any rate request is accepted.
   */
  private var displayRate: Float = 90f

  /**
   * Returns if system passthrough is enabled by the runtime.
   *
   * @return true if system passthrough is enabled, otherwise false.
   */
  val isSystemPassthroughEnabled: Boolean
    get() = isSystemPassthroughEnabled_

  /**
   * Native code returns a mesh pointer. A value of 0 means loading failed, and null is returned
   * instead of wrapping it.
   */
  fun loadRenderModelMesh(path: String): SceneMesh? {
    val nativeMesh = nativeLoadRenderModelMesh(handle, path)
    if (nativeMesh == 0L) {
      return null
    }
    return SceneMesh(nativeMesh)
  }

  /**
   * The side and time are forwarded, and the native call builds the ControllerPose.
   */
  @SpatialSDKExperimentalAPI
  fun getControllerPoseAtTime(isLeftHand: Boolean, time: Long): ControllerPose {
    return nativeGetControllerPoseAtTime(handle, isLeftHand, time)
  }

  @SpatialSDKExperimentalAPI
  fun reloadShaders(baseDir: String, vertexShaders: List<String>, fragmentShaders: List<String>) {
    // The lists are converted to arrays because the native signature takes Array<String>.
    nativeReloadShaders(handle, baseDir, vertexShaders.toTypedArray(), fragmentShaders.toTypedArray())
  }

  @SpatialSDKExperimentalAPI
  fun setColorSpace(colorSpace: ColorSpace) {
    nativeSetColorSpace(handle, colorSpace.value)
  }

  /**
   * Each entry carries an explicit int value, and that value, not the ordinal, is what
   * setColorSpace sends.
   */
  @SpatialSDKExperimentalAPI
  @DoNotStrip
  enum class ColorSpace(val value: Int) {
    /**
     * Because the values are fixed explicitly, entries can be reordered without changing what
     * native code receives.
     */
    UNMANAGED(0),
    REC2020(1),
    REC709(2),
    RIFT_CV1(3),
    RIFT_S(4),
    QUEST(5),
    P3(6),
    ADOBE_RGB(7),
  }

  /**
   * The native int is mapped through GraphicsRuntimeName.fromValue; what happens for an unmapped
   * int depends on that function.
   */
  @SpatialSDKExperimentalAPI
  fun getRuntimeName(): GraphicsRuntimeName {
    return GraphicsRuntimeName.fromValue(nativeGetRuntimeName(handle))
  }

  /** The graphics runtime, as [getRuntimeName] gives it. */
  @SpatialSDKExperimentalAPI
  val runtimeName: GraphicsRuntimeName
    @JvmName("runtimeName") get() = getRuntimeName()

  /**
   * The raw native handles are returned as Long values, and the Kotlin side does not check them.
   */
  @SpatialSDKExperimentalAPI
  fun getOpenXrInstanceHandle(): Long = nativeGetOpenXrInstanceHandle(handle)

  @SpatialSDKExperimentalAPI
  fun getOpenXrSessionHandle(): Long = nativeGetOpenXrSessionHandle(handle)

  @SpatialSDKExperimentalAPI
  fun getOpenXrGetInstanceProcAddrHandle(): Long = nativeGetOpenXrGetInstanceProcAddrHandle(handle)

  /**
   * The external functions below are implemented in native code, and each one takes the app
   * pointer as its first argument.
   */
  private external fun nativeCreateQuadLayer(
      app: Long,
      sceneSwapChain: Long,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateCylinderLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  private external fun nativeCreateEquirectLayer(
      app: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long,
  ): Int

  /**
   * The coefficients arrive here already checked to hold 1 to 16 entries.
   */
  private external fun nativeCreateFisheyeLayer(
      app: Long,
      sceneSwapChain: Long,
      stereoMode: Int,
      coeffs: FloatArray,
      fovHalfAngleRad: Float,
      scaleX: Float,
      scaleY: Float,
      biasX: Float,
      biasY: Float,
      skew: Float,
      sceneObject: Long,
  ): Int

  private external fun nativeRemoveLayer(app: Long, id: Int)

  private external fun nativeSetLayerSecure(app: Long, id: Int, secure: Boolean)

  private external fun nativeSetLayerScale(app: Long, id: Int, x: Float, y: Float, z: Float)

  /**
   * The update natives take stereoMode as an Int, matching what the create wrappers derive from
   * StereoMode.ordinal.
   */
  private external fun nativeUpdateQuadLayer(
      app: Long,
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateCylinderLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateEquirectLayer(
      app: Long,
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  )

  private external fun nativeUpdateFisheyeLayer(
      app: Long,
      id: Int,
      coeffs: FloatArray,
      fovHalfAngleRad: Float,
      scaleX: Float,
      scaleY: Float,
      biasX: Float,
      biasY: Float,
      skew: Float,
      stereoMode: Int,
  )

  private external fun nativeSetLayerColorScaleBias(
      app: Long,
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float,
  )

  private external fun nativeSetLayerAlphaBlend(
      app: Long,
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int,
  )

  private external fun nativeSetLayerZIndex(app: Long, id: Int, zIndex: Int)

  private external fun nativeSetLayerClip(
      app: Long,
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float,
      minRightV: Float,
      maxRightU: Float,
      maxRightV: Float,
  )

  private external fun nativeSetLayerFilters(app: Long, id: Int, filters: Int)

  private external fun nativeSetSecureLayers(app: Long, secureLayers: Boolean)

  private external fun nativeSetSkipRender(appInst: Long, skipRender: Boolean)

  private external fun nativeSetSuspendFrameSubmission(appInst: Long, isSuspended: Boolean)

  private external fun nativeSetGlobalTransformScale(
      appInst: Long,
      scaleX: Float,
      scaleY: Float,
      scaleZ: Float,
  )

  /**
   * degRotation receives either the caller's angle or the view origin's current rotation, depending
   * on which setViewOrigin overload was used.
   */
  private external fun nativeSetViewOrigin(
      appInst: Long,
      px: Float,
      py: Float,
      pz: Float,
      degRotation: Float,
  )

  private external fun nativeSetLightingEnvironment(
      nativeInstance: Long,
      ambientColorR: Float,
      ambientColorG: Float,
      ambientColorB: Float,
      sunColorR: Float,
      sunColorG: Float,
      sunColorB: Float,
      sunDirectionX: Float,
      sunDirectionY: Float,
      sunDirectionZ: Float,
      environmentIntensity: Float,
  )

  /**
   * The nullable result is passed through unchanged by lineSegmentIntersect.
   */
  private external fun nativeLineSegmentIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
  ): HitInfo?

  private external fun nativeRayArcIntersect(
      appInst: Long,
      dmInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      dx: Float,
      dy: Float,
      dz: Float,
      gx: Float,
      gy: Float,
      gz: Float,
      steps: Int,
      duration: Float,
      aarrggbb: Int,
  ): HitInfo?

  private external fun nativeTickMRScene(appInst: Long)

  private external fun nativeGetSpaceRoomLayout(appInst: Long, anchorHandle: Long): Anchor.RoomLayout

  private external fun nativeRequestSceneCapture(appInst: Long): CompletableFuture<Unit>

  private external fun nativeGetSpaceTriangleMesh(
      appInst: Long,
      anchor: Long,
  ): Anchor.SpaceTriangleMesh

  private external fun nativeDiscoverSpaces(
      appInst: Long,
      fetchOptions: Anchor.FetchOptions,
  ): CompletableFuture<Array<Anchor>>

  private external fun nativeSetSpaceComponentStatus(
      appInst: Long,
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long,
  ): CompletableFuture<Void>

  private external fun nativeGetSpaceContainer(appInst: Long, anchorHandle: Long): Array<UUID>

  private external fun nativeGetAnchorSemanticLabels(
      appInst: Long,
      anchorHandle: Long,
  ): String

  private external fun nativeGetAnchorBoundingBox3D(
      appInst: Long,
      anchorHandle: Long,
  ): Bound3D

  private external fun nativeGetAnchorBoundingBox2D(
      appInst: Long,
      anchorHandle: Long,
  ): Bound2D

  private external fun nativeGetAnchorBoundary2D(appInst: Long, anchorHandle: Long): Array<Vector2>

  private external fun nativeGetAnchorPose(appInst: Long, anchorHandle: Long): Pose

  private external fun nativeQueryAllAnchors(appInst: Long)

  private external fun nativeQueryAllObjectAnchors(appInst: Long)

  private external fun nativeQueryAllPlaneAnchors(appInst: Long)

  private external fun nativeIsQueryAllAnchorsComplete(appInst: Long): Boolean

  private external fun nativeGetNumberOfAnchors(appInst: Long): Int

  /**
   * This index-based overload sits beside the anchor-handle one and is told apart by its Int
   * parameter.
   */
  private external fun nativeGetAnchorSemanticLabels(appInst: Long, index: Int): String

  private external fun nativeGetAnchorUUID(appInst: Long, index: Int): String

  private external fun nativeGetAnchorBound3D(appInst: Long, index: Int): Bound3D

  private external fun nativeGetAnchorBound2D(appInst: Long, index: Int): Bound2D

  /**
   * The same Int-versus-Long distinction applies as for the label natives.
   */
  private external fun nativeGetAnchorPose(appInst: Long, index: Int): Pose

  private external fun nativeCreateUserAnchor(
      appInst: Long,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  ): Int

  private external fun nativeDeleteUserAnchor(appInst: Long, uid: Int)

  private external fun nativeProcessQueries(appInst: Long, dmInst: Long): Boolean

  private external fun nativeSetBackfillColor(
      appInst: Long,
      r: Float,
      g: Float,
      b: Float,
      a: Float,
  )

  private external fun nativeSetDepthParams(appInst: Long, minDepth: Float, maxDepth: Float)

  private external fun nativeDrawDebugLine(
      appInst: Long,
      fx: Float,
      fy: Float,
      fz: Float,
      tx: Float,
      ty: Float,
      tz: Float,
      startColor: Int,
      endColor: Int,
      displayCount: Int,
  )

  private external fun nativePlaySceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean,
  )

  /**
   * This overload is told apart from the x, y, z variant by its single Long entity id parameter.
   */
  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String?,
      soundfile: Long,
      volume: Float,
      entID: Long,
      looping: Boolean,
  )

  private external fun nativePlayBackgroundSceneAudio(
      appInst: Long,
      soundfile: Long,
      volume: Float,
      looping: Boolean,
  )

  private external fun nativeStopBackgroundSound(appInst: Long)

  private external fun nativeStopSound(appInst: Long, channel: String)

  private external fun nativeSetVolume(appInst: Long, channel: String, volume: Float)

  private external fun nativeSetAudioFocused(appInst: Long, focused: Boolean)

  private external fun nativeSetPitch(appInst: Long, channel: String, pitch: Float)

  private external fun nativeSetAudioEnabled(appInst: Long, enabled: Boolean)

  private external fun nativeSetReferenceSpace(appInst: Long, space: Int)

  private external fun nativeResetSessionStartPose(appInst: Long)

  private external fun nativeGetSessionStartPose(appInst: Long): Pose

  private external fun nativeSetPassthroughLut(appInst: Long, lut: IntArray?)

  private external fun nativeUpdateIBLEnvironment(appInst: Long, envFile: String)

  private external fun nativeGetEyeOffsets(appInst: Long): Pair<Vector3, Vector3>

  private external fun nativeGetViewerPose(appInst: Long): Pose

  private external fun nativeSetVirtualCameraPose(
      appInst: Long,
      posePosX: Float,
      posePosY: Float,
      posePosZ: Float,
      poseQuatW: Float,
      poseQuatX: Float,
      poseQuatY: Float,
      poseQuatZ: Float,
  )

  private external fun nativeEnableVirtualCamera(appInst: Long, enabled: Boolean)

  private external fun nativeEnableEnvironmentDepth(appInst: Long, enabled: Boolean)

  private external fun nativeEnableMrPlaneTracker(
      appInst: Long,
      enabled: Boolean,
  )

  private external fun nativeSetPreferredDisplayRate(
      appInst: Long,
      frameRate: Float,
  ): Boolean

  private external fun nativeSetExactDisplayRate(
      appInst: Long,
      rate: Float,
  ): Boolean

  private external fun nativeIsSystemPassthroughEnabled(
      appInst: Long,
  ): Boolean

  private external fun nativeEnablePassthrough(appInst: Long, enabled: Boolean)

  private external fun nativeEnableHolePunching(appInst: Long, enabled: Boolean)

  private external fun nativeLoadRenderModelMesh(appInst: Long, path: String): Long

  private external fun nativeClearGlobalAttribute(appInst: Long, name: String)

  private external fun nativeClearAllGlobalAttributes(appInst: Long)

  private external fun nativeSetGlobalAttributeVector4(
      appInst: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeGetControllerPoseAtTime(handle: Long, isLeftHand: Boolean, time: Long): ControllerPose

  private external fun nativeReloadShaders(appInst: Long, baseDir: String, vertexShaders: Array<String>, fragmentShaders: Array<String>)

  private external fun nativeGetRuntimeName(appInst: Long): Int

  private external fun nativeSetColorSpace(appInst: Long, colorSpace: Int)

  private external fun nativeGetOpenXrInstanceHandle(appInst: Long): Long

  private external fun nativeGetOpenXrSessionHandle(appInst: Long): Long

  private external fun nativeGetOpenXrGetInstanceProcAddrHandle(appInst: Long): Long

  // Body tracking
  private external fun nativeGetBodyJointCount(appInst: Long): Int

  /**
   * Native code writes into both direct buffers, which must be sized as in
   * allocateBodyTrackingBuffers so that every joint record fits.
   */
  private external fun nativeUpdateBodyTrackingBuffersAtTime(
      appInst: Long,
      jointsBuffer: ByteBuffer,
      skeletonBuffer: ByteBuffer,
      time: Long,
  ): Boolean

  /**
   * This count is compared against skeletonChangedCount to decide whether to decode the skeleton
   * buffer.
   */
  private external fun nativeGetSkeletonChangedCount(appInst: Long): Int

  private external fun nativeSetBodyTrackingFidelity(appInst: Long, fidelity: Int)

  private external fun nativeSetBodyTrackingJointSet(appInst: Long, jointSet: Int)

  /**
   * Per input source, the uptimeMillis of its first appearance or latest press, passed to objects
   * as their last click time.
   */
  private var lastClicked_: MutableMap<Entity, Long> =
      HashMap()
  /**
   * Per input source, the object under its ray after the last onInput. A null value means the
   * source last pointed at nothing registered.
   */
  private var lastFocusedSceneObject_: MutableMap<Entity, SceneObject?> =
      HashMap()

  /**
   * This registry of objects by native handle is the only lookup used to route input, clicks and
   * hover.
   */
  private var sceneObjects_: MutableMap<Long, SceneObject> =
      HashMap()
  /**
   * LinkedHashSet keeps the order in which objects were touched and drops duplicates, so
   * resolveInput calls each object once.
   */
  private var unresolvedInputSceneObjects_: LinkedHashSet<SceneObject> = LinkedHashSet()

  /**
   * These cached origin coordinates are returned by getViewOrigin and start at 0.
   */
  private var lastViewOriginX = 0f
  private var lastViewOriginY = 0f
  private var lastViewOriginZ = 0f
  /**
   * Rotation about Y in degrees, returned by getViewSceneRotation.
   */
  private var lastViewOriginDegRotation = 0f
  /**
   * The value is queried from native code on first access only, so later changes in the runtime
   * are not seen.
   */
  private val isSystemPassthroughEnabled_: Boolean by lazy {
    nativeIsSystemPassthroughEnabled(handle)
  }

  companion object {
    /**
     * The logger is shared by all Scene instances and is used only for the body-tracking error
     * messages above.
     */
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, "Scene")

    /** Movement step distance. */
    private const val MOVEMENT_STEP = 0.5f

    /** Rotation step around the Y-axis. */
    private const val ROTATION_STEP = 45.0f
  }
}
