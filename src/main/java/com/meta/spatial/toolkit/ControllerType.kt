package com.meta.spatial.toolkit

/** The kind of input source a Controller entity stands for: a controller or a tracked hand. */
enum class ControllerType {
  CONTROLLER,
  HAND,
}
