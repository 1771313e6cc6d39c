// Stands in for the headset and its two controllers (tracked by the XR runtime in libMetaSpatialSDK):
// the head pose the start's `look` sets (kept in engine.Engine.headPose), and each controller's pose
// and buttons, which the start's `aim`, `press`, `trigger` and `grip` set. Once per frame, from the
// engine's controller tick, they are written into the two controller entities (local, with
// Controller, Transform and AvatarAttachment "left_controller" / "right_controller"), created on the
// first tick; changedButtons is the previous state XOR the current one.
package device

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Transform
import engine.Engine

object Device {

    enum class Hand(val attachment: String, val side: Float, val buttons: Int, val trigger: Int, val grip: Int) {
        LEFT("left_controller", -1f, ButtonBits.leftButtonMask, ButtonBits.ButtonTriggerL, ButtonBits.ButtonSqueezeL),
        RIGHT("right_controller", 1f, ButtonBits.rightButtonMask, ButtonBits.ButtonTriggerR, ButtonBits.ButtonSqueezeR),
    }

    private class ControllerState(val hand: Hand) {
        var entity: Entity? = null
        /** Where it points, in the world; null: at rest, held low beside the head and pointing at the floor. */
        var aim: Pose? = null
        var buttons = 0
        var written = 0
    }

    private val controllers = Hand.values().associateWith { ControllerState(it) }

    /** The data model the controller entities live in; a new one (the app started again) gets new entities. */
    private var dataModel: DataModel? = null

    /** The button names the start takes: ButtonBits' names without "Button" (A, B, X, Y, TriggerL, ThumbRU...). */
    val buttonBits: Map<String, Int> =
        ButtonBits::class.java.declaredFields
            .filter { it.name.startsWith("Button") && it.type == Int::class.javaPrimitiveType }
            .associate { it.name.removePrefix("Button").uppercase() to it.getInt(null) }

    fun reset() {
        dataModel = null
        for (state in controllers.values) {
            state.entity = null
            state.aim = null
            state.buttons = 0
            state.written = 0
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

    /** Points the controller's +Z at [target] (world space) from the hand's place beside the head; null: rest. */
    fun aim(hand: Hand, target: Vector3?) {
        val state = controllers.getValue(hand)
        state.aim = target?.let { Pose(handPosition(hand), Quaternion.lookRotation(it - handPosition(hand))) }
    }

    /** The hand held 0.2 m to the side, 0.4 m below the eyes and 0.25 m ahead, as the head's yaw turns. */
    private fun handPosition(hand: Hand): Vector3 {
        val head = Engine.headPose
        val yaw = Quaternion(0f, head.q.toEuler().y, 0f)
        return head.t + yaw * Vector3(0.2f * hand.side, -0.4f, 0.25f)
    }

    private fun restPose(hand: Hand): Pose {
        val yaw = Engine.headPose.q.toEuler().y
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
            }
        }
        for (state in controllers.values) {
            val pose = state.aim ?: restPose(state.hand)
            val controller =
                Controller(state.buttons, state.written xor state.buttons, true, ControllerType.CONTROLLER)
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
}
