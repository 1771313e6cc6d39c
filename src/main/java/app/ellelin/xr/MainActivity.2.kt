package app.ellelin.xr

import com.meta.spatial.runtime.ButtonBits

// Rozmiar i gęstość głównego panelu WebView: rozmiar startowy 0,8 × 0,5 m.
private const val PANEL_WIDTH_M = 0.80f
private const val PANEL_HEIGHT_M = 0.50f
/**
 * 800 dp over 0.80 m and 500 dp over 0.50 m both give 1000 dp per metre, so the layout keeps the
 * panel's aspect ratio.
 */
private const val BASE_LAYOUT_WIDTH_DP = 800f
private const val BASE_LAYOUT_HEIGHT_DP = 500f
// Niższe DPI daje większy viewport WebView.
private const val BASE_LAYOUT_DPI = 400
// Odległość spawnu panelu głównego od użytkownika.
private const val SPAWN_DISTANCE_M = 1.40f

// Kolory paneli matrycy z pełną nieprzezroczystością (alpha 0xFF).
private val MATRIX_NATIVE_COLORS = MatrixPanelPlan.NATIVE_COLORS
    .map { it or 0xFF000000.toInt() }.toIntArray()
/**
 * The plan lists hold 24-bit RGB values; without the 0xFF alpha byte these ARGB ints would be
 * fully transparent.
 */
private val MATRIX_WEBVIEW_COLORS = MatrixPanelPlan.WEBVIEW_COLORS
    .map { it or 0xFF000000.toInt() }.toIntArray()
// Przyciski B lub Y kontrolera ustawiają panele przed użytkownikiem.
private val RECENTER_BUTTON_MASK = ButtonBits.buttonB or ButtonBits.buttonY
/**
 * 700 dp over 0.7 m and 500 dp over 0.5 m keep the same 1000 dp per metre as the main panel.
 */
private const val MATRIX_LAYOUT_WIDTH_DP = 700f     // odpowiada MatrixPanelPlan.PANEL_WIDTH_M 0,7 m
private const val MATRIX_LAYOUT_HEIGHT_DP = 500f    // odpowiada MatrixPanelPlan.PANEL_HEIGHT_M 0,5 m
// Tekst paneli matrycy jest celowo duży, bo panele ogląda się z daleka.
private const val MATRIX_BASE_TEXT_SP = 22f
private const val MATRIX_LAYOUT_DPI = 320
// Czasy oczekiwania po resize i recenter oraz interwały logowania.
private const val MATRIX_RESIZE_FLUSH_WAIT_MS = 1_500L
private const val RECENTER_FLUSH_WAIT_MS = 1_000L
private const val MATRIX_HOVER_LOG_INTERVAL_MS = 2_000L
private const val MATRIX_LATE_LOG_TICKS = 180
