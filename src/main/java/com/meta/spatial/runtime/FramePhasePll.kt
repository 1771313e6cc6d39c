package com.meta.spatial.runtime

import com.meta.spatial.core.FrameTiming
import kotlin.math.max

/**
 * The phase-locked loop behind [FramePhaseController]. It stays open loop, where every wake ticks,
 * while it is disabled or the runtime gives no usable frame timing. After [LOCK_FRAMES] wakes in a
 * row with usable timing it locks onto the display grid, the lines frameStartNs + k * period: each
 * grid period then gets at most one tick, and [endFrame] picks the wake for the next tick so that
 * the commit lands where [lockedScheduleMode] wants it. Losing the timing drops it back to open
 * loop. All times are on the host's monotonic clock, in nanoseconds.
 */
@ExperimentalXRRuntimeApi
class FramePhasePll(var lockedScheduleMode: LockedScheduleMode) {
  enum class Mode {
    OPEN_LOOP,
    LOCKED,
  }

  /** Where a locked loop places the commit within the display grid. */
  enum class LockedScheduleMode {
    /** The commit lands [targetLeadUs] before a grid line, corrected by the loop each frame. */
    PRE_SYNC,
    /** The commit lands halfway between two grid lines, from the measured tick-to-commit time. */
    WAITFRAME_MIDPOINT,
  }

  class BeginResult(val shouldTick: Boolean, val mode: Mode, val modeChanged: Boolean)

  class EndResult(
      /** How long to wait, from the end of this frame, before the next wake. */
      val delayNs: Long,
      /** When the next tick should start. */
      val targetTickNs: Long,
      /** The grid line the next tick is scheduled against. */
      val targetGridNs: Long,
      /** How far ahead of the following grid line this frame's commit ended. */
      val realizedLeadNs: Long,
      /** The loop's accumulated PRE_SYNC correction. */
      val correctionNs: Long,
      val estimatedTickToCommitNs: Long,
      val smoothedCommitNs: Long,
      /** Grid periods that passed without a tick before this one. */
      val skippedFrames: Long,
      /** Whether this frame's commit ended after the deadline it was scheduled for. */
      val missedDeadline: Boolean,
  )

  /** Target lead of the commit before the grid line in PRE_SYNC mode. */
  var targetLeadUs: Long = DEFAULT_TARGET_LEAD_US

  /** Share of the measured lead error corrected per frame. */
  var damping: Float = DEFAULT_DAMPING

  /** Largest correction step per frame. */
  var maxSlewUs: Long = DEFAULT_MAX_SLEW_US

  var mode: Mode = Mode.OPEN_LOOP
    private set

  private var enabled = false
  private var usableTimingFrames = 0
  private var lastTickGridIndex = 0L
  private var skippedFrames = 0L
  private var deadlineNs = 0L
  private var correctionNs = 0L
  private var smoothedCommitNs = 0L
  private var smoothedTickToCommitNs = 0L

  /** Disabling drops the loop to open loop at once. */
  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
    if (!enabled) {
      mode = Mode.OPEN_LOOP
      usableTimingFrames = 0
    }
  }

  /** Forgets everything learned, back to open loop; the enabled flag stays. */
  fun reset() {
    mode = Mode.OPEN_LOOP
    usableTimingFrames = 0
    lastTickGridIndex = 0L
    skippedFrames = 0L
    deadlineNs = 0L
    correctionNs = 0L
    smoothedCommitNs = 0L
    smoothedTickToCommitNs = 0L
  }

  /**
   * Called on every wake. [frameTimeNanos] is the wake time; when it is not positive,
   * [hostFallbackNowNs] is used.
   */
  fun beginFrame(
      frameTimeNanos: Long,
      srcHz: Float,
      frameTiming: FrameTiming,
      hostFallbackNowNs: Long,
  ): BeginResult {
    val previousMode = mode
    val periodNs = periodNs(srcHz, frameTiming)
    val usable = enabled && frameTiming.frameStartNs > 0L && periodNs > 0L
    usableTimingFrames = if (usable) usableTimingFrames + 1 else 0
    mode = if (usableTimingFrames >= LOCK_FRAMES) Mode.LOCKED else Mode.OPEN_LOOP
    val modeChanged = mode != previousMode
    if (mode == Mode.OPEN_LOOP) {
      return BeginResult(shouldTick = true, mode = mode, modeChanged = modeChanged)
    }

    val nowNs = if (frameTimeNanos > 0L) frameTimeNanos else hostFallbackNowNs
    val gridIndex = Math.floorDiv(nowNs - frameTiming.frameStartNs, periodNs)
    if (modeChanged) {
      // The first locked wake always ticks and counts no skipped periods.
      lastTickGridIndex = gridIndex - 1
      deadlineNs = 0L
    }
    // A second wake within the grid period of the last tick does not tick again.
    val shouldTick = gridIndex > lastTickGridIndex
    if (shouldTick) {
      skippedFrames = gridIndex - lastTickGridIndex - 1
      lastTickGridIndex = gridIndex
    }
    return BeginResult(shouldTick = shouldTick, mode = mode, modeChanged = modeChanged)
  }

  /** Called after a locked tick and commit; measures them and schedules the next tick. */
  fun endFrame(
      commitEndNs: Long,
      commitCostNs: Long,
      srcHz: Float,
      frameTiming: FrameTiming,
      endHostNowNs: Long,
      onSceneTickActualNs: Long,
  ): EndResult {
    val periodNs = max(periodNs(srcHz, frameTiming), 1L)
    val gridStartNs = frameTiming.frameStartNs
    smoothedCommitNs = smooth(smoothedCommitNs, commitCostNs)
    smoothedTickToCommitNs = smooth(smoothedTickToCommitNs, onSceneTickActualNs)

    val realizedLeadNs = gridAtOrAfter(commitEndNs, gridStartNs, periodNs) - commitEndNs
    val missedDeadline = deadlineNs != 0L && commitEndNs > deadlineNs

    // The next tick must fall after this frame and in a later grid period than this tick, so the
    // next wake is never gated off.
    val earliestTickNs = max(endHostNowNs, gridStartNs + (lastTickGridIndex + 1) * periodNs)
    val targetGridNs: Long
    val targetTickNs: Long
    when (lockedScheduleMode) {
      LockedScheduleMode.PRE_SYNC -> {
        // A commit that ends earlier than the target lead moves the next tick later, and one that
        // ends later moves it earlier, by a damped step no larger than maxSlewUs.
        val errorNs = realizedLeadNs - targetLeadUs * 1000L
        val maxStepNs = maxSlewUs * 1000L
        val stepNs = (errorNs * damping).toLong().coerceIn(-maxStepNs, maxStepNs)
        correctionNs = (correctionNs + stepNs).coerceIn(-periodNs / 2, periodNs / 2)
        val leadNs = targetLeadUs * 1000L + smoothedTickToCommitNs - correctionNs
        targetGridNs = gridAtOrAfter(earliestTickNs + leadNs, gridStartNs, periodNs)
        targetTickNs = targetGridNs - leadNs
        deadlineNs = targetGridNs
      }
      LockedScheduleMode.WAITFRAME_MIDPOINT -> {
        val offsetNs = periodNs / 2 - smoothedTickToCommitNs
        targetGridNs = gridAtOrAfter(earliestTickNs - offsetNs, gridStartNs, periodNs)
        targetTickNs = targetGridNs + offsetNs
        deadlineNs = targetGridNs + periodNs
      }
    }

    return EndResult(
        delayNs = max(targetTickNs - endHostNowNs, 0L),
        targetTickNs = targetTickNs,
        targetGridNs = targetGridNs,
        realizedLeadNs = realizedLeadNs,
        correctionNs = correctionNs,
        estimatedTickToCommitNs = smoothedTickToCommitNs,
        smoothedCommitNs = smoothedCommitNs,
        skippedFrames = skippedFrames,
        missedDeadline = missedDeadline,
    )
  }

  // The runtime's frame length when it gives one, otherwise the period of the display rate.
  private fun periodNs(srcHz: Float, frameTiming: FrameTiming): Long =
      when {
        frameTiming.frameLengthNs > 0L -> frameTiming.frameLengthNs
        srcHz > 0f -> (NANOS_PER_SECOND / srcHz).toLong()
        else -> 0L
      }

  // The first grid line at or after timeNs.
  private fun gridAtOrAfter(timeNs: Long, gridStartNs: Long, periodNs: Long): Long =
      gridStartNs - Math.floorDiv(gridStartNs - timeNs, periodNs) * periodNs

  // Exponential moving average; the first sample is taken as it is.
  private fun smooth(averageNs: Long, sampleNs: Long): Long =
      if (averageNs == 0L) sampleNs else averageNs + ((sampleNs - averageNs) * SMOOTHING).toLong()

  companion object {
    /** Wakes in a row with usable frame timing before the loop locks. */
    const val LOCK_FRAMES: Int = 3
    const val DEFAULT_TARGET_LEAD_US: Long = 2_000L
    const val DEFAULT_DAMPING: Float = 0.25f
    const val DEFAULT_MAX_SLEW_US: Long = 500L
    private const val SMOOTHING = 0.1
    private const val NANOS_PER_SECOND = 1_000_000_000.0
  }
}
