package app.ellelin.xr

import com.meta.spatial.core.Vector3
import engine.Engine
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Session

@RunWith(RobolectricTestRunner::class)
class LocomotionTest {
    private val session = Session()

    @After
    fun close() = session.close()

    /**
     * The teleporter's cursor, as the renderer holds it: 0.025 above the floor hit it shows, once it
     * has glided there (a second of frames after the aim moved).
     */
    private fun cursor() = Engine.sceneObjects.values.single { it.name == "cursor" }

    private fun assertOrigin(x: Float, z: Float, yaw: Float) {
        val origin = Engine.viewOrigin
        assertEquals(0f, (origin.t - Vector3(x, 0f, z)).length(), 1e-5f)
        assertEquals(yaw, origin.q.toEuler().y, 1e-3f)
    }

    /** The heading and centre the last recenter used. */
    private fun recentered(): List<Float> {
        val attributes = session.records().last { it.body == "recenter: about to move panels" }.attributes
        return listOf(attributes.getValue("headingDegrees").toFloat()) + attributes.getValue("center").split(",").map { it.toFloat() }
    }

    @Test
    fun theThumbstickTurnsAndTeleportsThePlayerAndARecenterUsesTheNewPose() {
        // Looking 30° right, the stick left turns the player by -45°; held up, it shows the target.
        session.launch().play("wait 300\nlook 30 0\npress ThumbRL\nrelease ThumbRL\naim right floor 0 3\npress ThumbRU\nwait 100")
        val target = cursor().position
        assertTrue(cursor().visible)
        assertEquals(0.025f, target.y, 1e-6f)
        assertOrigin(0f, 0f, -45f)

        session.play("release ThumbRU\npress B\nrelease B")
        assertFalse(cursor().visible)
        assertOrigin(target.x, target.z, -45f)
        // The viewer, still looking 30° right of the player, now faces -15° from where it stands.
        val (heading, x, z) = recentered()
        assertEquals(-15f, heading, 1e-3f)
        assertEquals(0f, (Vector3(x, 0f, z) - Vector3(target.x, 0f, target.z)).length(), 1e-5f)
    }

    @Test
    fun handMicrogesturesPivotStepAndTeleportThroughTheSameTeleporter() {
        // The right hand in a fist taps to take over, swipes left (-45°) and forward (0.5 m).
        session.launch().play("wait 300\nhands on\nfist right on\ngesture right TapThumb\ngesture right SwipeLeft\ngesture right SwipeForward\nwait 1000")
        val half = 0.5f / sqrt(2f)
        assertOrigin(-half, half, -45f)
        val target = cursor().position
        assertTrue(cursor().visible)

        // A tap with the fist teleports to the target the hand aims at.
        session.play("gesture right TapThumb\nfist right off\nhands off\npress B\nrelease B")
        assertOrigin(target.x, target.z, -45f)
        assertEquals(-45f, recentered()[0], 1e-3f)
    }

    // The branches the jobs rest on.

    @Test
    fun aReleaseOffTheFloorTeleportsNowhere() {
        // Aimed up at the version label, the arc comes down beyond the room's floor: no target.
        session.launch().play("wait 300\naim right VERSION 0.5 0.5\npress ThumbRU\nwait 300\nrelease ThumbRU\nwait 100")
        assertOrigin(0f, 0f, 0f)
        assertTrue(Engine.sceneObjects.values.none { it.name == "cursor" && it.visible })
    }

    @Test
    fun aTeleportBelongsToTheHandThatStartedIt() {
        // Right hand active: the left hand's swipe does nothing, its tap takes over without a
        // teleport, and then the right hand's swipe does nothing.
        session.launch().play(
            "wait 300\nhands on\nfist right on\nfist left on\naim left floor -1 2\ngesture right TapThumb\n" +
                "gesture left SwipeLeft\ngesture left TapThumb\ngesture right SwipeLeft\nwait 1000")
        assertOrigin(0f, 0f, 0f)
        val target = cursor().position
        assertTrue(target.x < 0f)
        session.play("gesture left TapThumb")
        assertOrigin(target.x, target.z, 0f)

        // With the controllers, the stick held up owns the locomotion: a turn meanwhile is not one.
        session.play("fist left off\nhands off\naim right floor 0 5\npress ThumbRU\npress ThumbRL\nrelease ThumbRL\nrelease ThumbRU")
        assertEquals(1, Engine.sceneObjects.values.count { it.name == "cursor" })
        assertOrigin(cursor().position.x, cursor().position.z, 0f)
        assertTrue(cursor().position.z > target.z)
    }
}
