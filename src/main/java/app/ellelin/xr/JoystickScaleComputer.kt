package app.ellelin.xr

import com.meta.spatial.runtime.ButtonBits

internal object JoystickScaleComputer {

    /** +1 = scale up (RU = thumbRU), -1 = scale down (RD = thumbRD), null = idle (or both/neither). */
    fun heldDirection(buttonState: Int): Float? {
        val ru = (buttonState and ButtonBits.buttonThumbRU) != 0
        val rd = (buttonState and ButtonBits.buttonThumbRD) != 0
        return when {
            ru && !rd -> 1f
            rd && !ru -> -1f
            else -> null  // Both or neither held — ambiguous, do nothing.
        }
    }

    /**
     * Returns `true` if a new scale step should be applied for the event arriving at
     * [nowMs], given [lastAcceptedAtMs] (null = no step accepted yet this gesture) and
     * [intervalMs]. The first event after a period of no input is always accepted immediately.
     */
    fun isCooldownElapsed(nowMs: Long, lastAcceptedAtMs: Long?, intervalMs: Long): Boolean {
        if (lastAcceptedAtMs == null) return true
        return (nowMs - lastAcceptedAtMs) >= intervalMs
    }

    /**
     * Applies [direction] (+1 or -1) worth of [step] to [currentScale], clamped to
     * `[min, max]`. Returns null if the clamped result equals [currentScale] (already at a
     * limit), so a no-op update can be skipped when the user keeps pushing past an edge.
     */
    fun nextScale(currentScale: Float, direction: Float, step: Float, min: Float, max: Float): Float? {
        val next = (currentScale + direction * step).coerceIn(min, max)
        if (next == currentScale) return null
        return next
    }
}
