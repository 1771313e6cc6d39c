package com.meta.spatial.runtime

import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Experimental: A compositor layer that renders a fisheye fixed-function projection directly from
 * native. This layer type has Beta stability and may be subject to breaking changes or removal.
 */
@SpatialSDKExperimentalAPI
class SceneFisheyeLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
    coeffs: FloatArray = FTHETA_COEFFS,
    fovHalfAngleRad: Float = DEFAULT_FOV_HALF_ANGLE_RAD,
    scaleX: Float = 1f,
    scaleY: Float = 1f,
    biasX: Float = 0f,
    biasY: Float = 0f,
    skew: Float = 0f,
) :
    SceneLayer(
        scene,
        scene.createFisheyeLayer(
            swapChain,
            stereoMode,
            coeffs,
            fovHalfAngleRad,
            scaleX,
            scaleY,
            biasX,
            biasY,
            skew,
            sceneObject,
        ),
    ) {

  /**
   * Copied so later changes to the caller's array don't alter the stored defaults for
   * setLensParams.
   */
  private var coeffs_ = coeffs.copyOf()
  private var fovHalfAngleRad_ = fovHalfAngleRad
  private var scaleX_ = scaleX
  private var scaleY_ = scaleY
  private var biasX_ = biasX
  private var biasY_ = biasY
  private var skew_ = skew
  private var stereoMode_ = stereoMode

  /**
   * Updates the lens parameters for the fisheye layer. Parameters left out keep their current
   * values.
   *
   * @param coeffs The distortion coefficients.
   * @param fovHalfAngleRad half of the angular extent of the fisheye projection in radians.
   * @param scaleX Scaling factor along the horizontal axis of the fisheye image surface.
   * @param scaleY Scaling factor along the vertical axis of the fisheye image surface.
   * @param biasX Horizontal displacement from the fisheye center of projection.
   * @param biasY Vertical displacement from the fisheye center of projection.
   * @param skew Skewing of the horizontal and vertical axes.
   * @param stereoMode Stereo mode for the fisheye layer.
   */
  fun setLensParams(
      coeffs: FloatArray = coeffs_,
      fovHalfAngleRad: Float = fovHalfAngleRad_,
      scaleX: Float = scaleX_,
      scaleY: Float = scaleY_,
      biasX: Float = biasX_,
      biasY: Float = biasY_,
      skew: Float = skew_,
      stereoMode: StereoMode = stereoMode_,
  ) {
    // The native update runs before the stored fields change, so if it throws, the fields still
    // hold the last applied values. Parameters left out are resent from those fields.
    scene_.updateFisheyeLayer(
        id_,
        coeffs,
        fovHalfAngleRad,
        scaleX,
        scaleY,
        biasX,
        biasY,
        skew,
        stereoMode,
    )
    // Copied again, since the caller may keep and mutate the array it passed in.
    coeffs_ = coeffs.copyOf()
    fovHalfAngleRad_ = fovHalfAngleRad
    scaleX_ = scaleX
    scaleY_ = scaleY
    biasX_ = biasX
    biasY_ = biasY
    skew_ = skew
    stereoMode_ = stereoMode
  }

  companion object {
    public const val COEFF_COUNT: Int = 16

    /**
     * 1.48 rad is about 84.8 degrees, so the full field of view is about 170 degrees.
     */
    public const val DEFAULT_FOV_HALF_ANGLE_RAD: Float = 1.48f

    public const val F_THETA_C0: Float = 0.63661975f

    @JvmStatic
    public val FTHETA_COEFFS: FloatArray
      get() {
        // The getter builds a new array on each read, so callers can modify it without changing
        // the default.
        return floatArrayOf(F_THETA_C0)
      }
  }
}
