/*
 * Holds the result of a grabbed-handle visual state transition: the alpha and radius animations,
 * haptic and audio feedback to run, plus the hover start time and relative highlight position to
 * carry into the next state.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

/**
 * Actions to execute as part of a visual state transition.
 *
 * Any of the actions may be null when the transition does not need it.
 */
data class TransitionActions(
    val alphaAnimation: PanelHandleAnimation?,
    val radiusAnimation: PanelHandleAnimation?,
    val hapticAction: HapticAction?,
    val audioAction: AudioAction?,
    val hoverStartTime: Long?,
    val preservedHighlightPos: Vector3?,
) {
  /**
   * Used when nothing visible changes, so the four action fields stay null while hover timing and
   * highlight tracking pass through untouched.
   */
  companion object {
    /**
     * Creates a transition with no actions.
     *
     * The hover start time and the preserved highlight position are carried over from [oldState].
     */
    internal fun noOp(
        oldState: GrabbedVisualState,
    ): TransitionActions =
        TransitionActions(
            alphaAnimation = null,
            radiusAnimation = null,
            hapticAction = null,
            audioAction = null,
            hoverStartTime = oldState.hoverStartTime,
            preservedHighlightPos = oldState.preservedRelativeHighlightPos,
        )
  }
}
