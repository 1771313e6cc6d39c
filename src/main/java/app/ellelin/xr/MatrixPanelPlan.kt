package app.ellelin.xr

import java.util.Locale
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

object MatrixPanelPlan {
    const val PANEL_WIDTH_M = 0.70f
    const val PANEL_HEIGHT_M = 0.50f

    // Panele stoją na okręgu wokół użytkownika: wysokość oczu, odległość i krok azymutu między kolumnami.
    const val EYE_HEIGHT_M = 1.60f
    /**
     * placement and versionPlacement share this radius, so changing it moves every panel.
     */
    const val DISTANCE_M = 1.90f
    const val COLUMN_AZIMUTH_STEP_DEG = 32.0f

    val NATIVE_COLORS = listOf(0x0D47A1, 0x1565C0, 0x00838F)
    val WEBVIEW_COLORS = listOf(0x1B5E20, 0x2E7D32, 0x827717)

    /**
     * Columns are -1, 0 or 1, giving bearings of -32°, 0° or 32°; the TOP row uses only columns 0
     * and 1.
     */
    val specs = listOf(
        MatrixPanelSpec(
            "MX-QUAD-GRABDEF", MatrixContent.NATIVE, MatrixGrab.DEFAULT, false, 0, MatrixRow.TOP,
            "KONTROLA (w v2 dzialala): POWINIEN liczyc klik od razu, bez grabu",
        ),
        MatrixPanelSpec(
            "MX-QUAD-GRABFACE", MatrixContent.NATIVE, MatrixGrab.FACE, false, 1, MatrixRow.TOP,
            "KONTROLA (w v2 dzialala): POWINIEN liczyc klik od razu, bez grabu",
        ),
        MatrixPanelSpec(
            "RS-NATIVE-GRAB-RESIZE", MatrixContent.NATIVE, MatrixGrab.FACE, true, -1,
            MatrixRow.BOTTOM,
            "TEST: czy [-] [+] zmieniaja rozmiar, a klik nadal liczy. POWINIEN klikac od razu",
        ),
        MatrixPanelSpec(
            "RS-WEBVIEW-GRAB", MatrixContent.WEBVIEW, MatrixGrab.FACE, false, 0, MatrixRow.BOTTOM,
            "TEST (brakujace ogniwo): czy WebView klika sie OD STARTU bez grabu, w setupie jak natywny?",
        ),
        MatrixPanelSpec(
            "RS-WEBVIEW-GRAB-RESIZE", MatrixContent.WEBVIEW, MatrixGrab.FACE, true, 1,
            MatrixRow.BOTTOM,
            "TEST: WebView + [-] [+]. Czy klik i resize dzialaja bez grabu?",
        ),
    )

    // Panele matrycy plus panel z wersją.
    val TOTAL_PANEL_COUNT: Int
        get() = specs.size + 1

    const val GRAB_BANNER_TEXT = ">>> CHWYC I PRZESUN - caly panel jest grabowalny <<<"
    const val RESIZE_HELP_TEXT = "Rozmiar: [-] [+] na dole panelu, krok 0.1, zakres x0.6 - x1.2"
    const val RECENTER_HINT = "B lub Y = ustaw panele przede mna"

    // Rozmiar panelu z wersją.
    const val VERSION_PANEL_WIDTH_M = 0.60f
    const val VERSION_PANEL_HEIGHT_M = 0.20f

    // Panel z wersją wisi nad wysokością oczu; recenter nie częściej niż co RECENTER_MIN_INTERVAL_MS.
    const val VERSION_EYE_OFFSET_M = 0.82f
    const val RECENTER_MIN_INTERVAL_MS = 500L

    // Minimalna poza głowy, przy której recenter jest wykonywany.
    /**
     * For a unit-length forward vector, a horizontal part of at least 0.5 means looking at most
     * 60° up or down.
     */
    const val RECENTER_MIN_HORIZONTAL_FORWARD = 0.5f
    const val RECENTER_MIN_HEAD_HEIGHT_M = 0.5f

    // Zakres i krok skalowania paneli resizable oraz minimalny odstęp między zmianami rozmiaru.
    const val RESIZE_SCALE_MIN = 0.6f
    const val RESIZE_SCALE_MAX = 1.2f
    const val RESIZE_SCALE_STEP = 0.1f
    const val RESIZE_MIN_INTERVAL_MS = 400L

    fun recenterHintText() = RECENTER_HINT

    // Pozycja panelu na okręgu DISTANCE_M wokół środka, obrócona o kierunek głowy i azymut kolumny.
    fun placement(
    spec: MatrixPanelSpec,
    headYawDegrees: Float = 0f,
    eyeY: Float = EYE_HEIGHT_M,
    centerX: Float = 0f,
    centerZ: Float = 0f,
    ): MatrixPlacement {
        // Example with head yaw 0 and column -1: yaw -32°, x ≈ 1.90·sin(-32°) ≈ -1.01, z ≈
        // 1.90·cos(-32°) ≈ 1.61; the panel is rotated by the same yaw.
        val yaw = headYawDegrees + spec.bearingDegrees
        val rad = Math.toRadians(yaw.toDouble())
        val x = centerX + (DISTANCE_M * sin(rad)).toFloat()
        val z = centerZ + (DISTANCE_M * cos(rad)).toFloat()
        return MatrixPlacement(x, eyeY + spec.row.eyeOffsetM, z, yaw)
    }

    // Kierunek w płaszczyźnie poziomej w stopniach, 0° = oś +Z.
    fun headingDegrees(
    forwardX: Float,
    forwardZ: Float,
    ): Float = Math.toDegrees(atan2(forwardX.toDouble(), forwardZ.toDouble())).toFloat()

    // Połowa kąta, jaki zajmuje panel o danej szerokości z danej odległości.
    fun halfWidthDegrees(
    widthM: Float,
    distanceM: Float,
    ): Float = Math.toDegrees(atan((widthM / 2.0) / distanceM)).toFloat()

    fun nextResizeScale(
    current: Float,
    direction: Int,
    ): Float {
        // Any direction other than ±1 adds nothing, but the value is still rounded and clamped.
        val step = when (direction) {
            1 -> RESIZE_SCALE_STEP
            -1 -> -RESIZE_SCALE_STEP
            else -> 0f
        }
        // Examples: 1.1 + 0.1 → 1.2; 0.6 - 0.1 = 0.5 → clamped to 0.6; 1.2 + 0.1 → clamped to 1.2.
        val raw = current + step
        // Zaokrąglenie do setnych usuwa błąd float (np. 1.1000001).
        return ((raw * 100f).roundToInt() / 100f).coerceIn(RESIZE_SCALE_MIN, RESIZE_SCALE_MAX)
    }

    /** True, gdy od ostatniej zmiany rozmiaru minęło co najmniej RESIZE_MIN_INTERVAL_MS. */
    fun isResizeIntervalElapsed(
    lastAppliedMs: Long?,
    nowMs: Long,
    ): Boolean = lastAppliedMs == null || nowMs - lastAppliedMs >= RESIZE_MIN_INTERVAL_MS

    fun sizeLabel(scale: Float): String {
        val width = PANEL_WIDTH_M * scale
        val height = PANEL_HEIGHT_M * scale
        // Locale.US forces a '.' decimal separator on every device. Example: scale 1.2 → "x1.2 =
        // 0.84 x 0.60 m".
        return String.format(Locale.US, "x%.1f = %.2f x %.2f m", scale, width, height)
    }

    fun versionLabelText(versionName: String) = "WERSJA $versionName"

    /**
     * True, gdy poza głowy nadaje się do recenter: głowa jest wystarczająco wysoko,
     * a kierunek patrzenia ma wystarczającą składową poziomą.
     */
    fun isViewerPoseUsable(
    headY: Float,
    forwardX: Float,
    forwardZ: Float,
    ): Boolean = headY >= RECENTER_MIN_HEAD_HEIGHT_M &&
        hypot(forwardX.toDouble(), forwardZ.toDouble()) >= RECENTER_MIN_HORIZONTAL_FORWARD

    /** True, gdy od ostatniego recenter minęło co najmniej RECENTER_MIN_INTERVAL_MS. */
    fun isRecenterIntervalElapsed(
    lastMs: Long?,
    nowMs: Long,
    ): Boolean = lastMs == null || nowMs - lastMs >= RECENTER_MIN_INTERVAL_MS

    /** Pozycja panelu z wersją na wprost kierunku głowy, nad wysokością oczu. */
    fun versionPlacement(
    headYawDegrees: Float = 0f,
    eyeY: Float = EYE_HEIGHT_M,
    centerX: Float = 0f,
    centerZ: Float = 0f,
    ): MatrixPlacement {
        // On the same circle as column 0, but with no column bearing and 0.82 m higher, so at the
        // default eye height it sits at 2.42 m.
        val rad = Math.toRadians(headYawDegrees.toDouble())
        val x = centerX + (DISTANCE_M * sin(rad)).toFloat()
        val z = centerZ + (DISTANCE_M * cos(rad)).toFloat()
        return MatrixPlacement(x, eyeY + VERSION_EYE_OFFSET_M, z, headYawDegrees)
    }
}
