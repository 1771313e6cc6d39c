/*
 * Plain JUnit tests, with no Robolectric runner, of the pure helpers: MatrixPanelPlan's placement
 * geometry, resize steps and time gates, MatrixWebPage's HTML, and UpdateChecker's version
 * comparison and JSON parsing.
 */
package app.ellelin.xr

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatrixPanelPlanTest {
    private fun spec(label: String) = MatrixPanelPlan.specs.first { it.label == label }

    @Test
    fun panelsStandOnTheCircleTurnedByHeadingAndColumn() {
        // The expected x and z lie 1.9 m out at -32°: 1.9 sin(-32°) ≈ -1.007 and 1.9 cos(32°) ≈
        // 1.611.
        val left = MatrixPanelPlan.placement(spec("RS-NATIVE-GRAB-RESIZE"))
        assertEquals(-1.007f, left.x, 0.001f)
        assertEquals(1.30f, left.y, 0.001f)
        assertEquals(1.611f, left.z, 0.001f)
        assertEquals(-32f, left.yawDegrees, 0.001f)

        // The expected point is 1.9 m along +x from x 2, z 3, and the yaw equals the heading, so
        // this spec's column adds no turn.
        val turned = MatrixPanelPlan.placement(spec("MX-QUAD-GRABDEF"), 90f, 1.5f, 2f, 3f)
        assertEquals(3.9f, turned.x, 0.001f)
        assertEquals(1.85f, turned.y, 0.001f)
        assertEquals(3f, turned.z, 0.001f)
        assertEquals(90f, turned.yawDegrees, 0.001f)

        val version = MatrixPanelPlan.versionPlacement()
        assertEquals(2.42f, version.y, 0.001f)
        assertEquals(1.9f, version.z, 0.001f)

        assertEquals(90f, MatrixPanelPlan.headingDegrees(1f, 0f), 0.001f)
        assertEquals(180f, MatrixPanelPlan.headingDegrees(0f, -1f), 0.001f)
        // The expected value matches atan(0.35 / 1.9) ≈ 10.44°, half of a 0.7 m panel seen from
        // 1.9 m.
        assertEquals(10.43f, MatrixPanelPlan.halfWidthDegrees(0.7f, 1.9f), 0.01f)
    }

    @Test
    fun resizeStepsStayWithinTheLimits() {
        // A delta of 0 requires exact floats; the cases show steps of 0.1 held within 0.6 and 1.2,
        // and a direction of 5 leaving the scale unchanged.
        assertEquals(1.2f, MatrixPanelPlan.nextResizeScale(1.1f, 1), 0f)
        assertEquals(1.2f, MatrixPanelPlan.nextResizeScale(1.2f, 1), 0f)
        assertEquals(0.6f, MatrixPanelPlan.nextResizeScale(0.6f, -1), 0f)
        assertEquals(0.7f, MatrixPanelPlan.nextResizeScale(0.8f, -1), 0f)
        assertEquals(1.0f, MatrixPanelPlan.nextResizeScale(1.0f, 5), 0f)
        // 0.84 x 0.60 is the 0.7 x 0.5 m base times 1.2.
        assertEquals("x1.2 = 0.84 x 0.60 m", MatrixPanelPlan.sizeLabel(1.2f))
    }

    @Test
    fun intervalsAndThePoseCheck() {
        // No previous time counts as elapsed; the resize gate opens at 400 ms and the recenter
        // gate at 500 ms.
        assertTrue(MatrixPanelPlan.isResizeIntervalElapsed(null, 0))
        assertFalse(MatrixPanelPlan.isResizeIntervalElapsed(1_000, 1_399))
        assertTrue(MatrixPanelPlan.isResizeIntervalElapsed(1_000, 1_400))
        assertTrue(MatrixPanelPlan.isRecenterIntervalElapsed(null, 0))
        assertFalse(MatrixPanelPlan.isRecenterIntervalElapsed(1_000, 1_499))
        assertTrue(MatrixPanelPlan.isRecenterIntervalElapsed(1_000, 1_500))

        assertTrue(MatrixPanelPlan.isViewerPoseUsable(1.6f, 0.6f, 0f))
        assertFalse(MatrixPanelPlan.isViewerPoseUsable(0.4f, 0f, 1f))
        assertFalse(MatrixPanelPlan.isViewerPoseUsable(1.6f, 0.3f, 0.3f))
    }

    @Test
    fun webPageEscapesTextAndCyclesColours() {
        // Each & appears once in the result, so the entities made for the other characters are not
        // escaped again.
        assertEquals("Tom &amp; &quot;Jo&quot; &lt;b&gt; &#39;", MatrixWebPage.escapeHtml("Tom & \"Jo\" <b> '"))
        val text = spec("RS-WEBVIEW-GRAB").text().copy(title = "<A&B>")
        val page = MatrixWebPage.build(text, listOf(0xFF2196F3.toInt(), 0x0A))
        assertTrue(page.contains("<div class=\"t\">&lt;A&amp;B&gt;</div>"))
        // Colours become six hex digits without alpha: 0xFF2196F3 gives #2196F3 and 0x0A is padded
        // to #00000A.
        assertTrue(page.contains("var COLORS = ['#2196F3','#00000A'];"))
        assertTrue(page.contains("background: #2196F3;"))
        assertFalse(page.contains("Rozmiar:"))
        assertTrue(MatrixWebPage.build(spec("RS-WEBVIEW-GRAB-RESIZE").text(), listOf(1)).contains("Rozmiar:"))
    }

    @Test
    fun updateVersionsCompareByNumberAndNeedBothFields() {
        assertTrue(UpdateChecker.isNewerVersion("2026.11.10", "2026.11.08.2205"))
        assertTrue(UpdateChecker.isNewerVersion("2026.11.08.2205.1", "2026.11.08.2205"))
        assertFalse(UpdateChecker.isNewerVersion("2026.11.08.2205", "2026.11.08.2205"))
        // Fields compare as numbers, so 9 is older than 11 although it sorts after it as text.
        assertFalse(UpdateChecker.isNewerVersion("2026.9.30", "2026.11.08"))

        val newer = JSONObject("""{"version":"2026.12.01","url":"http://127.0.0.1/a.apk"}""")
        val info = UpdateChecker.parseUpdateInfo(newer, "2026.11.08.2205")!!
        assertEquals("2026.12.01", info.latestVersion)
        assertEquals("http://127.0.0.1/a.apk", info.downloadUrl)
        // A newer version without a url gives null, as does a version equal to the current one.
        assertNull(UpdateChecker.parseUpdateInfo(JSONObject("""{"version":"2027.1.1"}"""), "2026.1.1"))
        assertNull(UpdateChecker.parseUpdateInfo(newer, "2026.12.01"))
    }
}
