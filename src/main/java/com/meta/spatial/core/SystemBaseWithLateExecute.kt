package com.meta.spatial.core

/** A system that also runs lateExecute() each frame, after every ordered system has executed. */
abstract class SystemBaseWithLateExecute : SystemBase() {
  abstract fun lateExecute()
}
