/*
 * Launches the whole app in a Robolectric session, lets scripted time run, then checks the fake
 * engine and the log: where each panel's quad stands, which panels are grabbable, the version text
 * and the setup records. A scripted quit must then close every active panel and empty the engine,
 * so startup and teardown are covered in one pass.
 */
package app.ellelin.xr

import android.widget.TextView
import com.meta.spatial.core.Quaternion
import com.meta.spatial.runtime.ReferenceSpace
import com.meta.spatial.toolkit.Grabbable
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Session

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val session = Session()

    @After
    fun close() = session.close()

    @Test
    fun thePanelsComeUpWiredAtTheirPlacesAreLoggedOnceSettledAndCloseOnQuit() {
        session.launch().play("wait 2100")
        val labels = MatrixPanelPlan.specs.map { it.label }
        assertEquals(ReferenceSpace.LOCAL_FLOOR.space, Engine.referenceSpace)
        for ((label, place) in MatrixPanelPlan.specs.map { it.label to MatrixPanelPlan.placement(it) } +
            ("VERSION" to MatrixPanelPlan.versionPlacement())) {
            // single fails on zero or several matches, so each panel must own exactly one scene
            // object whose mesh the engine knows.
            val quad = Engine.sceneObjects.values.single { it.entityId == session.panel(label).id && it.mesh in Engine.meshes }
            assertEquals(label, listOf(place.x, place.y, place.z), quad.position.let { listOf(it.x, it.y, it.z) })
            assertEquals(label, Quaternion(0f, place.yawDegrees, 0f), quad.rotation)
        }
        // labels.map { true } + false expects every matrix panel to be grabbable and VERSION,
        // which comes last, not to be.
        assertEquals(labels.map { true } + false, (labels + "VERSION").map { session.panel(it).hasComponent<Grabbable>() })
        assertEquals("WERSJA 2026.11.08.2205\nB lub Y = ustaw panele przede mna",
            session.view("VERSION").findViewById<TextView>(R.id.version_text).text.toString())

        var records = session.records()
        // panels closes over the var records, so it reads whichever list records holds when it is
        // called.
        fun panels(body: String) = records.filter { it.body == body }.map { it.attributes["panel"] }
        assertEquals(labels, panels("MATRIX panel wired up"))
        assertTrue(records.filter { it.body == "MATRIX panel wired up" }.all { it.attributes["panelHittableProperty"] == "LineTest" })
        assertEquals(1, records.count { it.body == "VERSION panel wired up" })
        assertEquals(labels.toSet(), panels("MATRIX components after ISDK settled").toSet())
        val bounds = records.filter { it.body == "MATRIX mesh bounds" }
        assertEquals(labels.toSet(), bounds.map { it.attributes["panel"] }.toSet())
        // Only the first bounds record is checked: a quad from -0.35 to 0.35 by -0.25 to 0.25 is
        // 0.7 x 0.5 m, the size the resize label reports at x1.0.
        assertEquals(listOf("-0.35", "0.35", "-0.25", "0.25"), listOf("minX", "maxX", "minY", "maxY").map { bounds[0].attributes[it] })

        session.play("quit")
        records = session.records()
        // single also requires that onDestroy was entered exactly once.
        assertEquals("5", records.single { it.body == "onDestroy: entered" }.attributes["activePanelCount"])
        assertEquals(5, records.count { it.body == "closePanel: done" })
        assertEquals(0L, Engine.appHandle)
        assertEquals(0, Engine.sceneObjects.size)
    }
}
