package com.meta.spatial.vr

/** The controllers whose thumbsticks drive locomotion. */
enum class LocomotionControls {
  Left,
  Right,
  LeftAndRight,
}
