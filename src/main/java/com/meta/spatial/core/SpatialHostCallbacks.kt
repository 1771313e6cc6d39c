package com.meta.spatial.core

/** Callbacks from the native runtime to the host app. */
@DoNotStrip
interface SpatialHostCallbacks {
  /** Called from C++ when session state changes. */
  @DoNotStrip fun onSessionStateChanged(stateValue: Int): Unit {}

  /** Called from C++ when the HMD is mounted (worn). */
  @DoNotStrip fun onHMDMounted(): Unit {}

  /** Called from C++ when the HMD is unmounted (taken off). */
  @DoNotStrip fun onHMDUnmounted(): Unit {}

  /**
   * Called from C++ when the head is re-centered.
   *
   * @param isUserInitiated True when recenter was triggered by user action.
   */
  @DoNotStrip fun onRecenter(isUserInitiated: Boolean): Unit {}

  /** Called from C++ when VR starts running. */
  @DoNotStrip fun onVRReady(): Unit {}

  /** Called from C++ when VR stops running - see onVRReady. */
  @DoNotStrip fun onVRPause(): Unit {}
}
