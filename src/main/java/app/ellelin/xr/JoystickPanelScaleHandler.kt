package app.ellelin.xr

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.toolkit.Controller

/**
 * Resizes the currently-grabbed panel using the controller **thumbstick** as a push-button
 * (up = scale up, down = scale down).
 */
class JoystickPanelScaleHandler(
    private val log: ComponentLogger,
) {

    companion object {
        /** Cooldown between accepted thumbstick nudges, in ms (fixed interval). */
        const val COOLDOWN_MS: Long = 350L

        /** Scale change per accepted thumbstick nudge. */
        const val SCALE_STEP: Float = 0.10f

        /** Minimum panel scale (40%). */
        const val SCALE_MIN: Float = 0.4f

        /** Maximum panel scale (200%). */
        const val SCALE_MAX: Float = 2.0f
    }

    /** Whether thumbstick input is handled; on by default. */
    var enabled: Boolean = true

    /**
     * Returns the currently grabbed panel, or null if none is being dragged right now — called
     * on every accepted thumbstick nudge, so "is anything being grabbed right now" is always
     * answered live rather than off a cached flag.
     */
    var grabbedEntityProvider: (() -> Entity?) = { null }

    /** Invoked with the grabbed panel and the scale delta when a thumbstick nudge is accepted. */
    var applyScaleDelta: ((Entity, Float) -> Unit) = { _, _ -> }

    /**
     * Wall-clock timestamp of the last accepted nudge. `null` means no nudge has been accepted
     * yet this "hold", so the first press in a new hold always goes through immediately,
     * regardless of how recently the *previous* hold's last nudge landed.
     */
    private var lastAcceptedAtMs: Long? = null

    /** The direction ([SCALE_STEP]'s sign) of the currently held stick, if any. */
    private var lastDirection: Float? = null

    /**
     * Handles one controller update: while the thumbstick is held up or down, applies a
     * [SCALE_STEP] nudge to the grabbed panel at most once per [COOLDOWN_MS].
     */
    fun onControllerTick(controller: Controller) {
        if (!enabled) return

        val thumbRU = (controller.buttonState and ButtonBits.buttonThumbRU) != 0
        val thumbRD = (controller.buttonState and ButtonBits.buttonThumbRD) != 0
        val changes = controller.changedButtons
        if (changes != 0) {
            log.debug(
                "JoystickPanelScaleHandler: controller button state changed",
                mapOf(
                    "buttonState" to Integer.toHexString(controller.buttonState),
                    "changedButtons" to Integer.toHexString(changes),
                    "thumbRU" to thumbRU.toString(),
                    "thumbRD" to thumbRD.toString(),
                ),
            )
        }

        val direction = JoystickScaleComputer.heldDirection(controller.buttonState)
        if (direction != lastDirection) {
            lastAcceptedAtMs = null  // A new hold (or a direction change) resets the cooldown.
            lastDirection = direction
        }
        if (direction == null) return

        val nowMs = System.currentTimeMillis()
        if (!JoystickScaleComputer.isCooldownElapsed(nowMs, lastAcceptedAtMs, COOLDOWN_MS)) return

        val entity = grabbedEntityProvider()
        if (entity == null) {
            log.debug("JoystickPanelScaleHandler: thumbstick push detected but no panel is grabbed, ignoring")
            lastAcceptedAtMs = nowMs
            return
        }
        applyScaleDelta(entity, direction * SCALE_STEP)
        lastAcceptedAtMs = nowMs
        log.info(
            "JoystickPanelScaleHandler: scale updated via thumbstick",
            mapOf("entityId" to entity.id.toString(), "direction" to direction.toString()),
        )
    }
}
