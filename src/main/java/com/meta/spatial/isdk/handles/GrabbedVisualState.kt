package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Visual state while the panel is grabbed.
 *
 * Manages alpha and radius animations during grab operations.
 */
internal data class GrabbedVisualState(
    val interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val focusedInputSource: Entity? = null,
    val highlightPos: Vector3? = null,
    val hoverStartTime: Long? = null,
    val preservedRelativeHighlightPos: Vector3? = null,
    val currentAlpha: Float = 0.0f, // Start invisible
    val currentOuterRadius: Float = 0.095f, // Start at radius 0.095f
    val alphaAnimation: PanelHandleAnimation? = null,
    val radiusAnimation: PanelHandleAnimation? = null,
    val pendingUnhover: PendingUnhoverState = PendingUnhoverState.None,
    val pendingGrabbedSummary: GrabbedInputSummary? = null,
) {
    /** Checks if animations are running. */
    fun isAnimating(): Boolean = alphaAnimation != null || radiusAnimation != null

    /**
     * Evaluates and updates running animations.
     *
     * @return Updated visual state with the current animation values and remaining animations.
     */
    fun evaluateAnimations(currentTime: Long): GrabbedVisualState {
        // Alpha and radius are evaluated separately but from the same currentTime, so both advance
        // from one clock reading.
        val (newAlpha, updatedAlphaAnim) = evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
        val (newRadius, updatedRadiusAnim) =
            evaluateAnimation(radiusAnimation, currentOuterRadius, currentTime)
        // The receiver is never modified; callers must keep the returned copy. It carries over the
        // interaction, highlight and pending-unhover fields unchanged and stores the remaining
        // animations, so isAnimating on it reflects them.
        return copy(
            currentAlpha = newAlpha,
            currentOuterRadius = newRadius,
            alphaAnimation = updatedAlphaAnim,
            radiusAnimation = updatedRadiusAnim,
        )
    }

}
