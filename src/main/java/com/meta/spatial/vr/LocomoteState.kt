package com.meta.spatial.vr

/** What [LocomotionSystem] is doing. */
enum class LocomoteState {
  /** Idle, waiting for a thumbstick. */
  None,

  /** Aiming a teleport with the left thumbstick. */
  MovingLeftHand,

  /** Aiming a teleport with the right thumbstick. */
  MovingRightHand,

  /** Waiting for the thumbstick to be released to snap-turn. */
  Rotating,

  /** Locomotion is switched off. */
  Disabled,
}
