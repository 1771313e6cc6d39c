// Stands in for the headset and its two controllers (tracked by the XR runtime in libMetaSpatialSDK):
// the head pose the start's `look` sets (kept in engine.Engine.headPose), and each controller's pose
// and buttons, which the start's `aim`, `press`, `trigger` and `grip` set. Once per frame, from the
// engine's controller tick, they are written into the two controller entities (local, with
// Controller, Transform and AvatarAttachment "left_controller" / "right_controller"), created on the
// first tick; changedButtons is the previous state XOR the current one. Poses are tracked relative
// to the view origin and written in the world. With hands tracked (the start's `hands on`) the
// controllers go inactive and two hand entities (Controller of type HAND, Transform, Microgestures,
// AvatarAttachment "left_hand" / "right_hand", created the first time) are active instead, at the
// controllers' poses; a `gesture` sets its bit in microgestureState for one frame, `fist` sets
// isFist, and changedMicrogestures is the previous state XOR the current one.
package device

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.MicrogestureBits
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Microgestures
import com.meta.spatial.toolkit.Transform
import engine.Engine

object Device {

    enum class Hand(
        val attachment: String,
        val side: Float,
        val buttons: Int,
        val trigger: Int,
        val grip: Int,
        val handAttachment: String,
        val gesturePrefix: String,
    ) {
        LEFT("left_controller", -1f, ButtonBits.leftButtonMask, ButtonBits.ButtonTriggerL, ButtonBits.ButtonSqueezeL, "left_hand", "LeftMicrogesture"),
        RIGHT("right_controller", 1f, ButtonBits.rightButtonMask, ButtonBits.ButtonTriggerR, ButtonBits.ButtonSqueezeR, "right_hand", "RightMicrogesture"),
    }

    private class ControllerState(val hand: Hand) {
        var entity: Entity? = null
        /** Where it points, relative to the view origin; null: at rest, held low beside the head and pointing at the floor. */
        var aim: Pose? = null
        var buttons = 0
        var written = 0
        /** The tracked hand's entity, once hands have been tracked. */
        var handEntity: Entity? = null
        /** The gestures made since the last frame, reported on the next one. */
        var gestures = 0
        var gesturesWritten = 0
        var fist = false
    }

    /** Hands are tracked instead of the controllers. */
    private var handsTracked = false

    private val controllers = Hand.values().associateWith { ControllerState(it) }

    /** The data model the controller entities live in; a new one (the app started again) gets new entities. */
    private var dataModel: DataModel? = null

    /** The button names the start takes: ButtonBits' names without "Button" (A, B, X, Y, TriggerL, ThumbRU...). */
    val buttonBits: Map<String, Int> =
        ButtonBits::class.java.declaredFields
            .filter { it.name.startsWith("Button") && it.type == Int::class.javaPrimitiveType }
            .associate { it.name.removePrefix("Button").uppercase() to it.getInt(null) }

    /** The gesture names the start takes, per hand: MicrogestureBits' names without the hand and "Microgesture" (TapThumb, SwipeLeft...). */
    fun gestureBit(hand: Hand, name: String): Int? =
        MicrogestureBits::class.java.declaredFields
            .firstOrNull { it.name.equals(hand.gesturePrefix + name, ignoreCase = true) }
            ?.getInt(null)

    fun reset() {
        dataModel = null
        handsTracked = false
        for (state in controllers.values) {
            state.entity = null
            state.aim = null
            state.buttons = 0
            state.written = 0
            state.handEntity = null
            state.gestures = 0
            state.gesturesWritten = 0
            state.fist = false
        }
    }

    /** Turns the head, standing where it is: yaw turns toward +X, a positive pitch looks up. */
    fun look(yawDegrees: Float, pitchDegrees: Float) {
        Engine.headPose = Pose(Engine.headPose.t.copy(), Quaternion(-pitchDegrees, yawDegrees, 0f))
    }

    /** Presses (or releases) a button on the controller it belongs to. */
    fun button(bit: Int, down: Boolean) {
        val state = controllers.getValue(if (bit and Hand.LEFT.buttons != 0) Hand.LEFT else Hand.RIGHT)
        state.buttons = if (down) state.buttons or bit else state.buttons and bit.inv()
    }

    fun trigger(hand: Hand, down: Boolean) = button(hand.trigger, down)

    fun grip(hand: Hand, down: Boolean) = button(hand.grip, down)

    /** Hand tracking on (the controllers are put down) or off. */
    fun hands(on: Boolean) {
        handsTracked = on
    }

    /** The hand makes the microgesture [bit] (a MicrogestureBits bit of that hand). */
    fun gesture(hand: Hand, bit: Int) {
        val state = controllers.getValue(hand)
        state.gestures = state.gestures or bit
    }

    /** The hand closes into a fist, or opens. */
    fun fist(hand: Hand, on: Boolean) {
        controllers.getValue(hand).fist = on
    }

    /** Points the controller's +Z at [target] (world space) from the hand's place beside the head; null: rest. */
    fun aim(hand: Hand, target: Vector3?) {
        val state = controllers.getValue(hand)
        state.aim =
            target?.let { Engine.viewOrigin.inverse() * Pose(handPosition(hand), Quaternion.lookRotation(it - handPosition(hand))) }
    }

    /** The hand held 0.2 m to the side, 0.4 m below the eyes and 0.25 m ahead, as the head's yaw turns. */
    private fun handPosition(hand: Hand): Vector3 {
        val head = Engine.viewerPose()
        val yaw = Quaternion(0f, head.q.toEuler().y, 0f)
        return head.t + yaw * Vector3(0.2f * hand.side, -0.4f, 0.25f)
    }

    private fun restPose(hand: Hand): Pose {
        val yaw = Engine.viewerPose().q.toEuler().y
        return Pose(handPosition(hand), Quaternion(60f, yaw, 0f))
    }

    /** The controller tick of the runtime: writes both controllers into their entities. */
    fun tickControllers() {
        val dm = EntityContext.getDataModel() ?: return
        if (dm !== dataModel) {
            dataModel = dm
            for (state in controllers.values) {
                state.entity = null
                state.written = 0
                state.handEntity = null
                state.gesturesWritten = 0
            }
        }
        for (state in controllers.values) {
            val pose = state.aim?.let { Engine.viewOrigin * it } ?: restPose(state.hand)
            if (handsTracked || state.handEntity != null) tickHand(state, pose)
            val controller =
                Controller(state.buttons, state.written xor state.buttons, !handsTracked, ControllerType.CONTROLLER)
            state.written = state.buttons
            val entity = state.entity
            if (entity == null) {
                state.entity =
                    Entity.create(listOf(controller, Transform(pose), AvatarAttachment(state.hand.attachment)))
            } else {
                entity.setComponent(controller)
                entity.setComponent(Transform(pose))
            }
        }
    }

    /** Writes the tracked hand of [state] at [pose]: active while hands are tracked, with this frame's gestures. */
    private fun tickHand(state: ControllerState, pose: Pose) {
        val gestures = state.gestures
        state.gestures = 0
        val controller = Controller(0, 0, handsTracked, ControllerType.HAND)
        val microgestures = Microgestures(gestures, state.gesturesWritten xor gestures, state.fist)
        state.gesturesWritten = gestures
        val entity = state.handEntity
        if (entity == null) {
            state.handEntity =
                Entity.create(listOf(controller, Transform(pose), microgestures, AvatarAttachment(state.hand.handAttachment)))
        } else {
            entity.setComponent(controller)
            entity.setComponent(Transform(pose))
            entity.setComponent(microgestures)
        }
    }
}
