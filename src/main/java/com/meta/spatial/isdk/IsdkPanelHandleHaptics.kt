package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.toolkit.AvatarAttachment

/**
 * Haptic pulses for grabbing and releasing a panel handle, played on the hand or controller that
 * interacts. Sources that are neither left nor right get none.
 */
internal object IsdkPanelHandleHaptics {
  private const val SELECT_AMPLITUDE = 0.5f
  private const val RELEASE_AMPLITUDE = 0.3f
  private const val DURATION_NANOS = 20_000_000L
  private const val FREQUENCY = 0f

  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, interactor: Entity) {
    val hand = handOf(interactor) ?: return
    spatialInterface.applyHapticFeedback(hand, SELECT_AMPLITUDE, DURATION_NANOS, FREQUENCY)
  }

  fun playReleaseHapticFeedback(spatialInterface: SpatialInterface, interactor: Entity) {
    val hand = handOf(interactor) ?: return
    spatialInterface.applyHapticFeedback(hand, RELEASE_AMPLITUDE, DURATION_NANOS, FREQUENCY)
  }

  private fun handOf(interactor: Entity): Hand? {
    val type = interactor.tryGetComponent<AvatarAttachment>()?.type ?: return null
    return when {
      type.startsWith("left") -> Hand.LEFT
      type.startsWith("right") -> Hand.RIGHT
      else -> null
    }
  }
}
