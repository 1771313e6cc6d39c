/*
 * Robolectric tests that drive scripted controller input through Session at the launched panels
 * and check the effects: native button text and colour, hover, touch-down and click records, the
 * WebView's page, status pushes and bridge, and resizing. A resize is checked in three places at
 * once, the Scale component, the quad's scene object scale and the size label, together with its
 * limits, its interval and its refusal while the panel is grabbed.
 */
package app.ellelin.xr

import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Scale
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Session

@RunWith(RobolectricTestRunner::class)
class PanelInputTest {
    private val session = Session()

    @After
    fun close() = session.close()

    /** The records with [body], as panel and the attribute [key]. */
    private fun logged(body: String, key: String) =
        session.records().filter { it.body == body }.map { "${it.attributes["panel"]} ${it.attributes[key]}" }

    /** The right hand presses [-] (u 0.15) or [+] (u 0.85) on the resize bar of [label], then waits [waitMs]. */
    private fun resize(label: String, u: Float, waitMs: Int = 450) =
        "aim right $label $u 0.97\ntrigger right down\ntrigger right up\nwait $waitMs\n"

    private fun sizeLabel(label: String) = session.view(label).findViewById<TextView>(R.id.mx_size).text.toString()

    /**
     * Read from the engine's scene object, separately from the entity's Scale component.
     */
    private fun quadScale(label: String) =
        Engine.sceneObjects.values.single { it.entityId == session.panel(label).id && it.mesh in Engine.meshes }.scale

    @Test
    fun aNativePanelCountsHoverTouchDownsAndClicks() {
        session.launch().play(
            "wait 200\naim right MX-QUAD-GRABDEF 0.5 0.6\nwait 100\n" +
                "trigger right down\ntrigger right up\nwait 100\ntrigger right down\ntrigger right up\nwait 100",
        )
        val button = session.view("MX-QUAD-GRABDEF").findViewById<Button>(R.id.mx_button)
        assertTrue(button.text.endsWith("CLICKS: 2\ntouch-down: 2   hover: YES"))
        // Alpha is forced opaque before comparing, and the expected colour is index 2 after two
        // clicks.
        assertEquals(MatrixPanelPlan.NATIVE_COLORS[2] or 0xFF000000.toInt(), (button.background as ColorDrawable).color)

        // Moving the ray off the panel ends the hover, which both the button text and the
        // HOVER_EXIT record show.
        session.play("aim right rest\nwait 100")
        assertTrue(button.text.endsWith("touch-down: 2   hover: no"))
        assertEquals(
            listOf("MX-QUAD-GRABDEF ACTION_HOVER_ENTER", "MX-QUAD-GRABDEF ACTION_HOVER_EXIT"),
            logged("MATRIX hover", "action"),
        )
        assertEquals(listOf("MX-QUAD-GRABDEF 1", "MX-QUAD-GRABDEF 2"), logged("MATRIX touch down", "touchDowns"))
        assertEquals(listOf("MX-QUAD-GRABDEF 1", "MX-QUAD-GRABDEF 2"), logged("MATRIX click", "clicks"))
    }

    @Test
    fun aWebPanelHoldsThePageAndItsBridgeAndPushesTouchAndHoverToIt() {
        session.launch().play("wait 200")
        // The Robolectric shadow keeps the last data loaded and the last JavaScript evaluated,
        // which the asserts below read.
        val web = shadowOf(session.view("RS-WEBVIEW-GRAB").findViewById<WebView>(R.id.mx_webview))
        val spec = MatrixPanelPlan.specs.single { it.label == "RS-WEBVIEW-GRAB" }
        assertEquals(MatrixWebPage.build(spec.text(), MatrixPanelPlan.WEBVIEW_COLORS), web.lastLoadDataWithBaseURL.data)
        // Once the page has loaded, its status is pushed to it.
        assertEquals(
            listOf("RS-WEBVIEW-GRAB", "RS-WEBVIEW-GRAB-RESIZE"),
            session.records().filter { it.body == "MATRIX WebView onPageFinished" }.map { it.attributes["panel"] },
        )
        // The call checks that the function exists first, so a page without it ignores the push;
        // the arguments start at 0 and false.
        assertEquals("if (window.ellelinMatrixStatus) { window.ellelinMatrixStatus(0, false); }", web.lastEvaluatedJavascript)

        session.play("aim right RS-WEBVIEW-GRAB 0.5 0.5\nwait 100\ntrigger right down\nwait 100")
        // After one touch-down with the ray on the page, the push becomes 1 and true.
        assertEquals("if (window.ellelinMatrixStatus) { window.ellelinMatrixStatus(1, true); }", web.lastEvaluatedJavascript)
        assertEquals(listOf("RS-WEBVIEW-GRAB ACTION_HOVER_ENTER"), logged("MATRIX hover", "action"))
        assertEquals(listOf("RS-WEBVIEW-GRAB 1"), logged("MATRIX touch down", "touchDowns"))

        // The page's script calls the bridge on a click.
        val bridge = web.getJavascriptInterface("EllelinMatrix")
        // The bridge is reached by reflection, and onClick(1) is called as the page's script would
        // call it, which logs one click.
        bridge.javaClass.getMethod("onClick", Int::class.java).invoke(bridge, 1)
        assertEquals(listOf("RS-WEBVIEW-GRAB 1"), logged("MATRIX click", "clicks"))
    }

    @Test
    fun plusStepsTheScaleOfThePanelItsSceneObjectAndItsLabel() {
        session.launch().play("wait 200\n" + resize("RS-NATIVE-GRAB-RESIZE", 0.85f))
        assertEquals(Vector3(1.1f, 1.1f, 1.1f), session.panel("RS-NATIVE-GRAB-RESIZE").getComponent<Scale>().scale)
        // 1.1 reaches both the component and the scene object, and 0.77 x 0.55 is 0.7 x 0.5 times
        // 1.1.
        assertEquals(Vector3(1.1f, 1.1f, 1.1f), quadScale("RS-NATIVE-GRAB-RESIZE"))
        assertEquals("x1.1 = 0.77 x 0.55 m", sizeLabel("RS-NATIVE-GRAB-RESIZE"))
    }

    @Test
    fun resizeKeepsItsLimitsAndItsInterval() {
        val label = "RS-WEBVIEW-GRAB-RESIZE"
        // The first press waits only 100 ms, so the second falls inside the 400 ms gate and is
        // dropped with no scale; the third takes 1.1 to 1.2, the maximum.
        session.launch().play("wait 200\n" + resize(label, 0.85f, 100) + resize(label, 0.85f) + resize(label, 0.85f))
        assertEquals("x1.2 = 0.84 x 0.60 m (MAX)", sizeLabel(label))
        assertEquals(listOf("$label null"), logged("MATRIX resize dropped (too soon)", "scale"))
        // One more plus at 1.2 is logged at the limit; six of the seven minus presses step 1.2
        // down to 0.6 and the seventh is logged at the limit, each after 450 ms, past the gate.
        session.play(resize(label, 0.85f) + resize(label, 0.15f).repeat(7))
        assertEquals("x0.6 = 0.42 x 0.30 m (MIN)", sizeLabel(label))
        assertEquals(Vector3(0.6f, 0.6f, 0.6f), quadScale(label))
        assertEquals(listOf("$label 1.2", "$label 0.6"), logged("MATRIX resize at limit", "scale"))
    }

    @Test
    fun aGrabbedPanelIsNotResized() {
        val label = "RS-NATIVE-GRAB-RESIZE"
        // The left hand grips and holds the panel while the right presses plus, so the resize is
        // dropped and every scale stays at 1.0.
        session.launch().play("wait 200\naim left $label 0.5 0.3\ngrip left down\nwait 100\n" + resize(label, 0.85f))
        assertEquals(listOf("$label null"), logged("MATRIX resize dropped (panel is grabbed)", "scale"))
        assertEquals("x1.0 = 0.70 x 0.50 m", sizeLabel(label))
        assertEquals(Vector3(1f, 1f, 1f), quadScale(label))
    }
}
