package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.runtime.FramePhasePll.LockedScheduleMode

/**
 * Chooses when scene ticks should run and when Spatial SDK should commit.
 *
 * This controller is a thin frame-loop frontend over [FramePhasePll]:
 * - [Callbacks.postChoreographerFrame] / [Callbacks.removeChoreographerFrame] own the fallback
 *   Choreographer loop.
 * - Choreographer drives the open-loop path while the PLL is not locked.
 * - A main-looper handler drives locked PLL timing. [onFrame] reads the host clock when it
 *   actually wakes and the PLL decides whether to tick and how long to wait for the next wake.
 */
@OptIn(ExperimentalXRRuntimeApi::class)
class FramePhaseController(private val callbacks: Callbacks) {
  /**
   * These defaults are read once, when a controller is constructed. Changing them later leaves
   * existing controllers unchanged.
   */
  companion object {
    /** Enables phase-aware frame timing for new controllers by default. */
    @JvmField var enabledByDefault: Boolean = true

    /** Selects the locked-mode scheduling strategy for new controllers by default. */
    @JvmField
    var lockedScheduleModeByDefault: LockedScheduleMode = LockedScheduleMode.WAITFRAME_MIDPOINT

    private const val COUNTER_COMMIT_US = "FramePhase.commitUs"
    private const val COUNTER_CORRECTION_US = "FramePhase.correctionUs"
    private const val COUNTER_DISPATCH_LATENCY_US = "FramePhase.dispatchLatencyUs"
    private const val COUNTER_ESTIMATED_TICK_TO_COMMIT_US = "FramePhase.estimatedTickToCommitUs"
    private const val COUNTER_LOCKED_SCHEDULE_MODE = "FramePhase.lockedScheduleMode"
    private const val COUNTER_MISSED_DEADLINE = "FramePhase.missedDeadline"
    private const val COUNTER_MODE = "FramePhase.locked"
    private const val COUNTER_REALIZED_LEAD_US = "FramePhase.realizedLeadUs"
    private const val COUNTER_SKIPPED_FRAMES = "FramePhase.skippedFrames"
    private const val COUNTER_TARGET_COMMIT_OFFSET_US = "FramePhase.targetCommitOffsetUs"
    private const val COUNTER_TARGET_LEAD_US = "FramePhase.targetLeadUs"
    private const val NANOS_PER_MILLI = 1_000_000L
    private const val SLICE_ON_FRAME = "FramePhase.onFrame"
  }

  /** State and operations the controller needs from the surrounding frame loop implementation. */
  interface Callbacks {
    fun getConfirmedFrameRate(): Float

    fun getFrameTiming(): FrameTiming

    fun isPhaseSyncSupported(): Boolean

    fun onSceneTick()

    /** Commits the current frame to the SDK. */
    fun commit()

    /** Posts one Choreographer callback. */
    fun postChoreographerFrame()

    /** Removes one queued Choreographer callback, if any. */
    fun removeChoreographerFrame()

    /** Rechecks whether the frame loop should continue running. */
    fun shouldContinueFrameLoop(): Boolean

    /** Rechecks whether the caller still needs another frame to be scheduled. */
    fun shouldRearmFrameLoop(): Boolean
  }

  // Explicit lifecycle state; keeps stop() idempotent and isolates handler teardown from the PLL.
  private var running = false

  // Prevents duplicate Choreographer/handler callbacks while the controller is already scheduled.
  private var scheduled = false

  // Phase-locked loop that decides when to tick and how long to wait before the next wake.
  private val pll = FramePhasePll(lockedScheduleMode = lockedScheduleModeByDefault)

  // Main-looper handler used for PLL-owned wakeups while Choreographer remains the open-loop path.
  private val handler: Handler = Handler.createAsync(Looper.getMainLooper())
  /**
   * A single runnable instance, so removeCallbacks in stop() matches every post. It samples the
   * clock when the handler actually runs, so dispatch latency measures the real wake against the
   * scheduled target.
   */
  private val handlerRunnable = Runnable { onFrame(System.nanoTime()) }

  // Target tick time of the last locked-mode schedule; used to report dispatch latency when the
  // next frame arrives.
  private var lastScheduledTargetNs = 0L

  /**
   * This is only refreshed in start(). Before the first start() it is false, so setting enabled
   * cannot enable the PLL until start() recomputes it.
   */
  private var phaseSyncSupported = false

  // App-facing switch; still ANDed with phase-sync support.
  private var appEnabled = enabledByDefault

  /** Target lead used by PRE_SYNC locked scheduling. */
  var targetLeadUs: Long
    get() = pll.targetLeadUs
    set(value) {
      pll.targetLeadUs = value
    }

  /** Damping applied by the PLL. */
  var damping: Float
    get() = pll.damping
    set(value) {
      pll.damping = value
    }

  /** Maximum correction step per frame once locked. */
  var maxSlewUs: Long
    get() = pll.maxSlewUs
    set(value) {
      pll.maxSlewUs = value
    }

  /** Chooses fixed-lead PRE_SYNC scheduling or projected WAITFRAME_MIDPOINT scheduling. */
  var lockedScheduleMode: LockedScheduleMode
    get() = pll.lockedScheduleMode
    set(value) {
      pll.lockedScheduleMode = value
    }

  /** Enables or disables controller-owned timing. */
  var enabled: Boolean
    get() = appEnabled
    set(value) {
      appEnabled = value
      // This uses the support flag captured at the last start().
      pll.setEnabled(value && phaseSyncSupported)
    }

  /** Starts controller-owned timing and schedules the first frame. */
  fun start() {
    if (running) return
    running = true
    lastScheduledTargetNs = 0L
    phaseSyncSupported = callbacks.isPhaseSyncSupported()
    // Reset before enabling so state from a previous run is not carried into this one.
    pll.reset()
    pll.setEnabled(appEnabled && phaseSyncSupported)
    // A zero delay posts immediately on the handler, or waits for the next Choreographer frame,
    // depending on the PLL mode.
    scheduleNext(delayMs = 0L)
  }

  /** Stops controller-owned timing and removes any pending Choreographer or delayed PLL callback. */
  fun stop() {
    running = false
    scheduled = false
    lastScheduledTargetNs = 0L
    // Both paths are cleared because which one was last posted is not tracked. A callback already
    // dispatched is stopped by the running check in onFrame.
    handler.removeCallbacks(handlerRunnable)
    callbacks.removeChoreographerFrame()
  }

  private fun scheduleNext(delayMs: Long) {
    // At most one wake is outstanding, whether it is a handler post or a Choreographer frame.
    if (scheduled) return
    scheduled = true
    // The path is chosen from the PLL mode at scheduling time, so a mode change takes effect on
    // the next schedule.
    if (pll.mode == FramePhasePll.Mode.LOCKED) {
      if (delayMs <= 0L) {
        handler.post(handlerRunnable)
      } else {
        handler.postDelayed(handlerRunnable, delayMs)
      }
    } else {
      callbacks.postChoreographerFrame()
    }
  }

  /**
   * Advances the frame loop for one Choreographer callback or one handler wake.
   *
   * [FramePhasePll.BeginResult.shouldTick] gates the scene tick and commit. In locked mode the PLL
   * reports skipped grid frames, missed deadlines, realized lead, and commit cost, and supplies the
   * delay until the next wake.
   */
  fun onFrame(frameTimeNanos: Long) {
    // This is cleared first so that every early return leaves the controller able to be scheduled
    // again by start().
    scheduled = false
    if (!running) return
    // Stop when the host no longer wants frames, even without an explicit stop() call.
    if (!callbacks.shouldContinueFrameLoop()) {
      // Nothing is rescheduled here, so only start() resumes the loop.
      running = false
      return
    }

    // A zero value means no locked target is pending. For a target at 1_000_000_000 ns and a wake
    // at 1_000_350_000 ns, the counter shows 350 us.
    if (lastScheduledTargetNs != 0L) {
      TraceUtils.setCounter(
          COUNTER_DISPATCH_LATENCY_US,
          (frameTimeNanos - lastScheduledTargetNs) / 1000L,
      )
    }
    // Cleared so that a later open-loop frame never reports latency against a stale target.
    lastScheduledTargetNs = 0L

    TraceUtils.beginSection(SLICE_ON_FRAME)
    var scheduleDelayMs = 0L
    try {
      val frameTiming = callbacks.getFrameTiming()
      val srcHz = callbacks.getConfirmedFrameRate()
      val begin =
          pll.beginFrame(
              frameTimeNanos = frameTimeNanos,
              srcHz = srcHz,
              frameTiming = frameTiming,
              hostFallbackNowNs = System.nanoTime(),
          )
      if (begin.modeChanged) {
        TraceUtils.setCounter(
            COUNTER_MODE,
            if (begin.mode == FramePhasePll.Mode.LOCKED) 1L else 0L,
        )
      }
      if (begin.shouldTick) {
        val onSceneTickStart = System.nanoTime()
        callbacks.onSceneTick()
        val commitStart = System.nanoTime()
        callbacks.commit()
        val commitEnd = System.nanoTime()
        // This spans both the scene tick and the commit, not the tick alone.
        val onSceneTickActualNs = commitEnd - onSceneTickStart
        // In open-loop mode, scheduleDelayMs stays 0 and no target is recorded.
        if (begin.mode == FramePhasePll.Mode.LOCKED) {
          val end =
              pll.endFrame(
                  commitEndNs = commitEnd,
                  commitCostNs = commitEnd - commitStart,
                  srcHz = srcHz,
                  frameTiming = frameTiming,
                  endHostNowNs = System.nanoTime(),
                  onSceneTickActualNs = onSceneTickActualNs,
              )
          scheduleDelayMs = delayNsToHandlerDelayMs(end.delayNs)
          lastScheduledTargetNs = end.targetTickNs
          // The mode is read once so that the counters below describe a single mode.
          val scheduleMode = lockedScheduleMode
          TraceUtils.setCounter(
              COUNTER_LOCKED_SCHEDULE_MODE,
              scheduleMode.ordinal.toLong(),
          )
          TraceUtils.setCounter(
              COUNTER_REALIZED_LEAD_US,
              end.realizedLeadNs / 1000L,
          )
          when (scheduleMode) {
            LockedScheduleMode.PRE_SYNC -> {
              TraceUtils.setCounter(COUNTER_TARGET_LEAD_US, targetLeadUs)
              TraceUtils.setCounter(COUNTER_CORRECTION_US, end.correctionNs / 1000L)
            }
            LockedScheduleMode.WAITFRAME_MIDPOINT -> {
              val targetCommitOffsetNs =
                  if (end.targetGridNs > 0L) {
                    // For a grid at 100_000 ns, a tick target at 104_000 ns and an estimated
                    // tick-to-commit of 3_000 ns, the commit offset is 7_000 ns.
                    val targetTickOffsetNs = end.targetTickNs - end.targetGridNs
                    targetTickOffsetNs + end.estimatedTickToCommitNs
                  } else {
                    // A non-positive grid time means no grid reference, so the counter reports 0.
                    0L
                  }
              TraceUtils.setCounter(
                  COUNTER_ESTIMATED_TICK_TO_COMMIT_US,
                  end.estimatedTickToCommitNs / 1000L,
              )
              TraceUtils.setCounter(
                  COUNTER_TARGET_COMMIT_OFFSET_US,
                  targetCommitOffsetNs / 1000L,
              )
            }
          }
          TraceUtils.setCounter(COUNTER_COMMIT_US, end.smoothedCommitNs / 1000L)
          TraceUtils.setCounter(COUNTER_SKIPPED_FRAMES, end.skippedFrames)
          TraceUtils.setCounter(COUNTER_MISSED_DEADLINE, if (end.missedDeadline) 1L else 0L)
        }
      }
      // This is checked on every wake, including wakes where the PLL skipped the tick.
      if (callbacks.shouldRearmFrameLoop()) {
        scheduleNext(scheduleDelayMs)
      } else {
        running = false
      }
    } finally {
      // Closes the trace slice even when a callback throws. The exception still propagates, and
      // nothing is rescheduled.
      TraceUtils.endSection()
    }
  }

  // Rounds a nanosecond delay up to whole milliseconds for the handler.
  private fun delayNsToHandlerDelayMs(delayNs: Long): Long {
    // Rounding up means the handler never wakes before the requested delay. For example, 1 ns
    // becomes 1 ms, 1_000_000 ns becomes 1 ms, and 1_000_001 ns becomes 2 ms. A non-positive delay
    // posts immediately.
    if (delayNs <= 0L) return 0L
    return ((delayNs - 1L) / NANOS_PER_MILLI) + 1L
  }
}
