package com.meta.spatial.core

/** CPU/GPU performance level, with the value of the OpenXR performance settings level. */
enum class PerformanceLevel(val value: Int) {
  POWER_SAVINGS(0),
  SUSTAINED_LOW(25),
  SUSTAINED_HIGH(50),
  BOOST(75),
}
