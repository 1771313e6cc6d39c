package com.meta.spatial.core

/** The group a system runs in: every EARLY system before the DEFAULT ones, LATE systems last. */
enum class PriorityGroup {
  EARLY,
  DEFAULT,
  LATE,
}
