/*
 * Drives a launched Session through scripted input and checks the resulting scene against
 * MatrixPanelPlan and the session's log records. The scripted input covers waits, head looks,
 * button presses, controller aims and grips. Every test starts with launch() and a 1500 ms wait
 * before acting, and the After hook closes the session. quad() maps a panel label to the one
 * renderer scene object bound to that entity whose mesh is registered. assertAt() compares that
 * quad with a planned placement. Log records are how the tests see internal outcomes such as
 * recenter decisions, page loads and grab edges.
 */
package app.ellelin.xr

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Grabbable
import engine.Engine
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Session

@RunWith(RobolectricTestRunner::class)
class RecenterSpawnGrabTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Session, and
     * close() ends it afterwards.
     */
    private val session = Session()

    @After
    fun close() = session.close()

    /** The panel's quad as the renderer holds it. */
    private fun quad(label: String) =
        Engine.sceneObjects.values.single { it.entityId == session.panel(label).id && it.mesh in Engine.meshes }

    /**
     * Position must match within 1e-4 as a straight-line distance, and rotation must be within
     * 0.01 degrees of the quaternion built from the placement's yawDegrees alone.
     */
    private fun assertAt(label: String, place: MatrixPlacement) {
        val quad = quad(label)
        assertEquals(label, 0f, (quad.position - Vector3(place.x, place.y, place.z)).length(), 1e-4f)
        assertTrue(label, quad.rotation.isWithinAngleDegrees(Quaternion(0f, place.yawDegrees, 0f), 0.01f))
    }

    @Test
    fun bRecentersTheMatrixPanelsAndTheVersionLabelAroundTheViewersHeadingAndPosition() {
        session.launch()
        // The viewer stands off the origin, eyes 1.5 m up.
        Engine.headPose = Pose(Vector3(0.3f, 1.5f, -0.2f), Quaternion(0f, 0f, 0f))
        // After the 1500 ms wait, the look turns the heading to 40 before B. The expected
        // placements below use that heading, the 1.5 eye height and the 0.3, -0.2 offset from
        // headPose.
        session.play("wait 1500\nlook 40 0\npress B\nrelease B")

        // Every matrix spec is checked, and so is the version label, which has its own placement
        // function.
        for (spec in MatrixPanelPlan.specs) assertAt(spec.label, MatrixPanelPlan.placement(spec, 40f, 1.5f, 0.3f, -0.2f))
        assertAt("VERSION", MatrixPanelPlan.versionPlacement(40f, 1.5f, 0.3f, -0.2f))
        // Record attributes are strings, so the moved count is compared with "6", not with a
        // number.
        assertEquals("6", session.records().single { it.body == "recenter: done" }.attributes["moved"])
    }

    @Test
    fun aSpawnsAWebPanelAlongTheGazeFacingTheViewerAndCloseFromThePageDestroysIt() {
        // The look has both yaw and pitch, so the spawn distance is checked off the horizontal
        // plane. The trailing wait 200 comes before the onPageFinished record is looked up.
        session.launch().play("wait 1500\nlook 30 -20\npress A\nrelease A\nwait 200")
        val head = Engine.viewerPose()
        // The gaze is +Z rotated by the head orientation.
        val gaze = head.q * Vector3(0f, 0f, 1f)
        val quad = quad("NEW")
        // The spawned quad must sit 1.4 along that gaze from the head position.
        assertEquals(0f, (quad.position - (head.t + gaze * 1.4f)).length(), 1e-4f)
        // Rotated +Z plus the gaze sums to zero only when the two are opposite, so the panel's
        // forward axis points back at the viewer.
        assertEquals(0f, (quad.rotation * Vector3(0f, 0f, 1f) + gaze).length(), 1e-4f)
        val entity = session.panel("NEW")
        val webView = shadowOf(session.view("NEW").findViewById<WebView>(R.id.web_view))
        assertEquals("file:///android_asset/panels/new_panel.html", webView.lastLoadedUrl)
        // single() also requires that the page finished exactly once.
        val finished = session.records().single { it.body == "WebView onPageFinished" }.attributes
        assertEquals("new_panel.html", finished["assetFile"])
        assertEquals(webView.lastLoadedUrl, finished["url"])

        // The page's Close button: the bridge runs on the WebView's own thread.
        val bridge = webView.getJavascriptInterface("EllelinPanel")
        // The method is reached by reflection, the way page script would call it. isAccessible
        // allows the invoke whatever the bridge class's visibility.
        val close = bridge.javaClass.getMethod("close").apply { isAccessible = true }
        // A WebView exposes only annotated methods of a JavaScript interface to page script.
        assertTrue(close.isAnnotationPresent(JavascriptInterface::class.java))
        // The call is made off the test thread and joined. advance(100) then gives whatever
        // close() posted 100 ms of simulated time to run.
        thread { close.invoke(bridge) }.join()
        session.advance(100)

        assertTrue(webView.wasDestroyCalled())
        // Destroying the panel must remove every scene object tied to the entity, not just the
        // quad.
        assertFalse(Engine.sceneObjects.values.any { it.entityId == entity.id })
        assertEquals(entity.id.toString(), session.records().single { it.body == "closePanel: done" }.attributes["entityId"])
    }

    @Test
    fun holdingTheGripGrabsAWebPanelMovesItWithTheHandLogsItsPosesAndTellsThePageOnce() {
        // The right controller aims at RS-WEBVIEW-GRAB at 0.5 0.5, then holds the grip down, so
        // the panel is still grabbed at the asserts below.
        session.launch().play("wait 1500\naim right RS-WEBVIEW-GRAB 0.5 0.5\nwait 100\ngrip right down\nwait 100")
        val entity = session.panel("RS-WEBVIEW-GRAB")
        val webView = shadowOf(session.view("RS-WEBVIEW-GRAB").findViewById<WebView>(R.id.mx_webview))
        assertTrue(entity.getComponent<Grabbable>().isGrabbed)
        // The script is guarded on the callback's existence, so a page that does not define
        // ellelinOnFirstGrab is left alone.
        assertEquals("if (window.ellelinOnFirstGrab) { window.ellelinOnFirstGrab(); }", webView.lastEvaluatedJavascript)

        // The head turns while the grip is held, then the grip is released. The quad must end more
        // than 0.05 from its start at 0, 1.3, 1.9.
        session.play("look 20 0\naim right RS-WEBVIEW-GRAB 0.5 0.5\nwait 100\ngrip right up\nwait 100")
        assertFalse(entity.getComponent<Grabbable>().isGrabbed)
        val moved = quad("RS-WEBVIEW-GRAB").position
        assertTrue((moved - Vector3(0f, 1.3f, 1.9f)).length() > 0.05f)
        // A second grab and release adds two more edge records but must not notify the page again.
        session.play("grip right down\nwait 100\ngrip right up\nwait 100")

        val records = session.records()
        val grabs = records.filter { it.body.startsWith("logGrabEdgesForDiagnostics") }.map { it.attributes }
        // Four edges are expected: start and release of each of the two grabs, in that order, all
        // for this entity.
        assertEquals(List(4) { entity.id.toString() }, grabs.map { it["entityId"] })
        assertEquals("0.0,1.3,1.9", grabs[0]["positionAtGrabStart"])
        // The release position is each Float's toString joined by commas, so it matches the quad's
        // exact coordinates.
        assertEquals("${moved.x},${moved.y},${moved.z}", grabs[1]["positionAtRelease"])
        assertEquals(1, records.count { it.body == "dispatchFirstGrabToWebView: hint overlay hide requested" })
    }

    @Test
    fun recenterIgnoresAPressWithin500MsAndAnUnusableHeadPoseAndSkipsAGrabbedPanel() {
        // B at 1500 ms recenters. The Y 300 ms later is refused as too soon. The next Y comes 200
        // ms after that with pitch 80 and is refused for the pose instead. Then the left grip
        // holds MX-QUAD-GRABFACE while B recenters.
        session.launch().play(
            """
            wait 1500
            press B
            release B
            look 40 0
            wait 300
            press Y
            release Y
            wait 200
            look 40 80
            press Y
            release Y
            look 40 0
            aim left MX-QUAD-GRABFACE 0.5 0.5
            grip left down
            press B
            release B
            """.trimIndent(),
        )
        // The regex keeps only recenter outcome records, in log order, and drops other recenter
        // messages.
        assertEquals(
            listOf(
                "recenter: done",
                "recenter ignored (pressed too soon)",
                "recenter ignored (viewer pose not usable: not tracked or looking straight up/down)",
                "recenter: skipped (panel is grabbed)",
                "recenter: done",
            ),
            session.records().map { it.body }.filter { it.matches(Regex("recenter( ignored|: skipped|: done).*")) },
        )
        for (spec in MatrixPanelPlan.specs) {
            // The grabbed panel keeps the heading-0 placement from the first B, which was pressed
            // before any look. The rest follow the 40-degree heading.
            assertAt(spec.label, MatrixPanelPlan.placement(spec, if (spec.label == "MX-QUAD-GRABFACE") 0f else 40f))
        }
    }
}
