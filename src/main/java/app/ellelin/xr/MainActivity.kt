/*
 * Runs a mixed-reality scene that shows a fixed set of test panels from MatrixPanelPlan, a version
 * label and any number of WebView panels spawned on demand, and logs how they respond to clicks,
 * touches, hover, grabs and resizes. registerPanels describes every kind of panel. onSceneReady
 * creates the matrix and version entities once, and each panel's view callback then wires its
 * views and records the entity in activePanels. Every scene tick polls local controllers (A spawns
 * a panel, B or Y recenters), tracks grab edges, writes a one-off late component log and applies
 * resize requests queued by button clicks. The tracking maps are concurrent because the UI thread,
 * WebView bridge threads and the tick all reach them, and closePanel removes an id from them
 * before it tears the panel down on the UI thread.
 */
package app.ellelin.xr

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.ReferenceSpace
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.GrabbableType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.createPanelEntity
import com.meta.spatial.vr.VRFeature
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.atan2

// Rozmiar i gęstość głównego panelu WebView: rozmiar startowy 0,8 × 0,5 m.
private const val PANEL_WIDTH_M = 0.80f
private const val PANEL_HEIGHT_M = 0.50f
/**
 * The 800 × 500 dp layout has the same 8:5 ratio as the 0.8 × 0.5 m panel, so each metre holds
 * 1000 dp on both axes and the page is not stretched.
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
 * As with the native palette above, OR-ing in 0xFF000000 keeps the RGB bits and makes alpha fully
 * opaque, so 0x336699 becomes 0xFF336699; toInt() is needed because the literal is above
 * Int.MAX_VALUE and so is a Long in Kotlin.
 */
private val MATRIX_WEBVIEW_COLORS = MatrixPanelPlan.WEBVIEW_COLORS
    .map { it or 0xFF000000.toInt() }.toIntArray()
// Przyciski B lub Y kontrolera ustawiają panele przed użytkownikiem.
private val RECENTER_BUTTON_MASK = ButtonBits.buttonB or ButtonBits.buttonY
private const val MATRIX_LAYOUT_WIDTH_DP = 700f     // odpowiada MatrixPanelPlan.PANEL_WIDTH_M 0,7 m
private const val MATRIX_LAYOUT_HEIGHT_DP = 500f    // odpowiada MatrixPanelPlan.PANEL_HEIGHT_M 0,5 m
// Tekst paneli matrycy jest celowo duży, bo panele ogląda się z daleka.
private const val MATRIX_BASE_TEXT_SP = 22f
/**
 * Passed as layoutDpi for every matrix panel in createMatrixPanelRegistration, together with the
 * 700 × 500 dp layout size.
 */
private const val MATRIX_LAYOUT_DPI = 320
// Czasy oczekiwania po resize i recenter oraz interwały logowania.
private const val MATRIX_RESIZE_FLUSH_WAIT_MS = 1_500L
/**
 * Wait limit handed to OtlpLogger.flushBlocking in recenterPanels before any Transform is set;
 * MATRIX_RESIZE_FLUSH_WAIT_MS above plays the same role in drainResizeRequests before Scale is
 * set.
 */
private const val RECENTER_FLUSH_WAIT_MS = 1_000L
/**
 * Hover moves that are neither enter nor exit are logged at most once per this interval for each
 * panel.
 */
private const val MATRIX_HOVER_LOG_INTERVAL_MS = 2_000L
/**
 * Counted in onSceneTick calls made after the first matrix entity exists; see
 * logMatrixLateComponents.
 */
private const val MATRIX_LATE_LOG_TICKS = 180

/**
 * The AppSystemActivity hooks registerFeatures, registerPanels, onSceneReady and onSceneTick drive
 * everything below; panel callbacks and controller polling feed state back through the maps
 * declared in this class.
 */
class MainActivity : AppSystemActivity() {
    /**
     * Internal visibility lets other classes in the module log under this same tag.
     */
    internal val log: ComponentLogger = OtlpLogger.forTag("MainActivity")

    /**
     * One tracked panel; webView is null for native matrix panels, which have no WebView to tear
     * down or to notify of a first grab.
     */
    private data class ActivePanel(val entity: Entity, var webView: WebView?)

    /**
     * Resize bookkeeping for one panel, shared between the UI thread, where the minus and plus
     * buttons write pending, and drainResizeRequests, which reads pending and updates scale and
     * lastAppliedMs; the volatile fields make those writes visible across threads.
     */
    private class MatrixResizeState(val entity: Entity, val label: String) {
        // Null until the first resize is applied; drainResizeRequests hands it to
        // MatrixPanelPlan.isResizeIntervalElapsed together with the current time.
        @Volatile
        var lastAppliedMs: Long? = null

        // Set by bindMatrixResizeBar to refresh the size label; invoked with the new or the
        // unchanged scale for each drained request that reaches the limit check.
        @Volatile
        var onScaleChanged: ((Float) -> Unit)? = null

        // Starts at 1, matching a panel with no Scale component yet; only drainResizeRequests
        // changes it, and only after setComponent returns.
        @Volatile
        var scale: Float = 1f

        // Holds -1, 0 or +1: requestMatrixResize stores a direction and drainResizeRequests swaps
        // it back to 0, so each stored request is consumed at most once.
        val pending = AtomicInteger(0)
    }

    /**
     * Snapshot of the head pose for recentering: x, headY and z are the head position, while
     * forwardX and forwardZ are the horizontal parts of the normalized view direction.
     */
    private class ViewerSample(
        val headY: Float,
        val forwardX: Float,
        val forwardZ: Float,
        val x: Float,
        val z: Float,
    )

    /**
     * Set once spawnInitialPanels has run; it stops onSceneReady from spawning twice and stops
     * recenterPanels before it moves panels that do not exist.
     */
    private var panelsSpawned = false
    /**
     * Only feeds the index in spawnNewPanel's log lines; it is never reset.
     */
    private var nextSpawnedPanelIndex = 0

    /**
     * Grab state each tracked entity had on the previous tick, keyed by entity id, where a missing
     * entry means not grabbed; logGrabEdgesForDiagnostics compares the current state against it to
     * find grab and release edges.
     */
    private val lastGrabbedState = ConcurrentHashMap<Long, Boolean>()
    /**
     * Every panel whose view callback ran, keyed by entity id; it is concurrent because closePanel
     * can be reached from a WebView bridge thread while the tick iterates the map.
     */
    private val activePanels = ConcurrentHashMap<Long, ActivePanel>()

    /**
     * Holds the checker created in onCreate for the activity's lifetime.
     */
    private var updateChecker: UpdateChecker? = null

    private var versionEntity: Entity? = null
    /**
     * Together with matrixTicks this makes logMatrixLateComponents write its log once, after
     * MATRIX_LATE_LOG_TICKS ticks.
     */
    private var matrixLateLogged = false
    private var matrixTicks = 0

    /**
     * Time of the last recenter that passed both the interval check and the pose check; null
     * before the first one.
     */
    private var lastRecenterMs: Long? = null
    /**
     * Heading of the last recenter, read only to log it as previousHeadingDegrees on the next one.
     */
    private var layoutHeadingDeg: Float = 0f

    /**
     * The grab and scale callbacks stay wired but are unused while enabled is false.
     */
    private val joystickScaleHandler = JoystickPanelScaleHandler(log).apply {
        // Lets the handler ask which tracked panel, if any, is grabbed on this tick.
        this.grabbedEntityProvider = { findGrabbedEntity() }
        // Routes the handler's scale steps to applyScaleDelta, which clamps them to the handler's
        // SCALE_MIN and SCALE_MAX.
        this.applyScaleDelta = { entity, delta -> this@MainActivity.applyScaleDelta(entity, delta) }
        // Joystick scaling is switched off.
        this.enabled = false
    }

    /**
     * Maps each MatrixPanelPlan label to its panel registration id; a spec label missing here
     * makes getValue throw NoSuchElementException both when panels are registered and when
     * entities are created.
     */
    private val matrixRegistrationIds = mapOf(
        "MX-QUAD-GRABDEF" to R.id.panel_mx_quad_grabdef,
        "MX-QUAD-GRABFACE" to R.id.panel_mx_quad_grabface,
        "RS-NATIVE-GRAB-RESIZE" to R.id.panel_rs_native_grab_resize,
        "RS-WEBVIEW-GRAB" to R.id.panel_rs_webview_grab,
        "RS-WEBVIEW-GRAB-RESIZE" to R.id.panel_rs_webview_grab_resize,
    )

    /**
     * Matrix entities by label, filled by createMatrixPanels; recenterPanels and
     * logMatrixLateComponents walk it.
     */
    private val matrixEntities = ConcurrentHashMap<String, Entity>()
    /**
     * Resize state by entity id, present only for resizable panels whose resize bar was found and
     * bound.
     */
    private val matrixResizeStates = ConcurrentHashMap<Long, MatrixResizeState>()

    /**
     * Entities grabbed at least once; add returning true marks the first grab, which makes
     * dispatchFirstGrabToWebView run once per entity.
     */
    internal val firstGrabSeen: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    override fun registerFeatures(): List<SpatialFeature> {
        log.info("registerFeatures: registering VRFeature")
        return listOf(VRFeature(this))
    }

    /**
     * The list holds the WebView registration used by spawnNewPanel, one registration per matrix
     * spec, then the version label; the entities themselves are created later, in onSceneReady and
     * on an A press.
     */
    override fun registerPanels(): List<PanelRegistration> {
        log.info(
            "registerPanels: registering 1 dynamic-spawn registration + ${MatrixPanelPlan.specs.size} matrix panels + 1 version label",
        )
        return listOf(
            createWebViewPanelRegistration(R.id.panel_new, "new_panel.html"),
        ) +
            MatrixPanelPlan.specs.map { createMatrixPanelRegistration(it) } +
            createVersionPanelRegistration()
    }

    /**
     * Every matrix panel gets the same metric size, layout size and density; only the layout
     * resource and the content wiring differ between native and WebView specs.
     */
    private fun createMatrixPanelRegistration(spec: MatrixPanelSpec): PanelRegistration {
        val isWebView = spec.content == MatrixContent.WEBVIEW
        return PanelRegistration(matrixRegistrationIds.getValue(spec.label)) {
            layoutResourceId = matrixLayoutResource(spec)

            config {
                width = MatrixPanelPlan.PANEL_WIDTH_M
                height = MatrixPanelPlan.PANEL_HEIGHT_M
                themeResourceId = R.style.PanelAppThemeTransparent
                layoutWidthInDp = MATRIX_LAYOUT_WIDTH_DP
                layoutHeightInDp = MATRIX_LAYOUT_HEIGHT_DP
                layoutDpi = MATRIX_LAYOUT_DPI
                // A plain LayerConfig with includeGlass off; createMatrixPanels records this setup
                // in its config log attribute.
                layerConfig = LayerConfig()
                includeGlass = false
            }

            panel {
                // The panel block runs once the panel's views exist, so rootView and entity can be
                // read inside the wiring functions.
                if (isWebView) wireMatrixWebPanel(spec, this) else wireMatrixNativePanel(spec, this)
            }
        }
    }

    /**
     * Turns the spec's layout name into a resource id; an unknown name fails at once through
     * error(), which throws IllegalStateException.
     */
    private fun matrixLayoutResource(spec: MatrixPanelSpec): Int = when (spec.layoutName) {
        "panel_matrix_web" -> R.layout.panel_matrix_web
        "panel_matrix_web_resize" -> R.layout.panel_matrix_web_resize
        "panel_matrix" -> R.layout.panel_matrix
        "panel_matrix_resize" -> R.layout.panel_matrix_resize
        else -> error("no layout for ${spec.layoutName}")
    }

    /** Logs the state of one matrix panel once it is wired up. */
    private fun logMatrixWiredUp(spec: MatrixPanelSpec, panel: PanelSceneObject, entity: Entity) {
        // panelShapeConfig may be null, in which case the shape is logged as unknown.
        val panelShapeConfig = panel.panelShapeConfig
        log.info(
            "MATRIX panel wired up",
            matrixAttributes(spec, entity.id) + mapOf(
                "panelShapeType" to (panelShapeConfig?.panelShapeType?.toString() ?: "unknown"),
                "hasToolkitGrabbable" to entity.hasComponent<Grabbable>().toString(),
                "hasIsdkGrabbable" to entity.hasComponent<IsdkGrabbable>().toString(),
                "hasIsdkPanelDimensions" to entity.hasComponent<IsdkPanelDimensions>().toString(),
            ) + describeHitTestState(entity),
        )
        OtlpLogger.flushNow()
    }

    // --- Native (Android View) panel ---

    private fun wireMatrixNativePanel(spec: MatrixPanelSpec, panel: PanelSceneObject) {
        // Without the root, the button or the entity nothing below can be wired, so the panel is
        // then left out of activePanels and gets no listeners.
        val entity = panel.entity
        val root = panel.rootView
        val button: Button? = root?.findViewById(R.id.mx_button)
        if (root == null || button == null || entity == null) {
            log.error(
                "MATRIX registerPanels: root, button or entity was null",
                mapOf("panel" to spec.label),
            )
            return
        }
        // webView is null because this panel is a native Button; closePanel then only destroys the
        // entity.
        activePanels[entity.id] = ActivePanel(entity, webView = null)

        // These counters are locals captured by the listeners below, so each panel keeps its own
        // and they are not shared between panels.
        var clicks = 0
        var touchDowns = 0
        var hovering = false
        // All-caps off keeps the mixed-case lines as written, and the text size is the large
        // matrix size.
        button.isAllCaps = false
        button.textSize = MATRIX_BASE_TEXT_SP
        button.setTextColor(Color.WHITE)
        // Rebuilds the whole button text from the spec and the current counters and picks the
        // background from the click count, so every listener only updates a counter and calls
        // render.
        fun render() {
            val text = spec.text()
            val builder = SpannableStringBuilder()
            // Appends one line and applies the spans to its text (not the newline).
            fun line(value: String, vararg spans: Any) {
                val start = builder.length
                builder.append(value).append('\n')
                for (span in spans) {
                    builder.setSpan(span, start, start + value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // Line order: title at 1.5×, content, shape and grab, expectation, one '- ' line per
            // action, the optional resize line, the banner in black on yellow, then the click
            // count at 2×.
            line(text.title, RelativeSizeSpan(1.5f))
            line(text.contentLine)
            line(text.shapeGrabLine)
            line(text.expectation)
            text.actions.forEach { line("- $it") }
            text.resizeLine?.let { line(it) }
            line(text.banner, BackgroundColorSpan(Color.YELLOW), ForegroundColorSpan(Color.BLACK))
            line("CLICKS: $clicks", RelativeSizeSpan(2f))
            // The status line has no trailing newline, unlike the lines added by line().
            builder.append("touch-down: $touchDowns   hover: ${if (hovering) "YES" else "no"}")
            button.text = builder
            // The background cycles with the click count; with a four-color palette, clicks 0 and
            // 4 give the same color.
            button.setBackgroundColor(matrixColor(spec, clicks))
        }
        render()

        button.setOnClickListener {
            // The count goes up before rendering, so the new number and its color show at once.
            clicks++
            render()
            log.info("MATRIX click", matrixAttributes(spec, entity.id) + mapOf("clicks" to clicks.toString()))
            OtlpLogger.flushNow()
        }
        // Counts only ACTION_DOWN; moves and ups are ignored.
        button.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                touchDowns++
                render()
                log.info(
                    "MATRIX touch down",
                    matrixAttributes(spec, entity.id) + mapOf(
                        "touchDowns" to touchDowns.toString(),
                        "x" to event.x.toString(),
                        "y" to event.y.toString(),
                    ),
                )
                OtlpLogger.flushNow()
            }
            // Returning false leaves the event unconsumed, so the Button still runs its own touch
            // handling and the click listener above.
            false
        }
        var lastHoverMs = 0L
        // Enter and exit update the hover flag and redraw; other hover events only count toward
        // the rate-limited log.
        button.setOnHoverListener { _, event ->
            val entering = event.actionMasked == MotionEvent.ACTION_HOVER_ENTER
            val exiting = event.actionMasked == MotionEvent.ACTION_HOVER_EXIT
            if (entering || exiting) {
                hovering = entering
                render()
            }
            val now = System.currentTimeMillis()
            // Enter and exit are always logged, while plain moves wait for the interval: after a
            // log at t = 0, moves at 900 ms and 2100 ms give one more line, at 2100 ms.
            if (entering || exiting || now - lastHoverMs >= MATRIX_HOVER_LOG_INTERVAL_MS) {
                lastHoverMs = now
                log.info(
                    "MATRIX hover",
                    matrixAttributes(spec, entity.id) + mapOf(
                        "action" to MotionEvent.actionToString(event.action),
                        "x" to event.x.toString(),
                        "y" to event.y.toString(),
                    ),
                )
                OtlpLogger.flushNow()
            }
            false
        }

        // bindMatrixResizeBar returns early for specs that are not resizable, so only resizable
        // native panels get resize state.
        bindMatrixResizeBar(root, spec, entity)
        logMatrixWiredUp(spec, panel, entity)
    }

    // --- WebView panel ---

    private fun wireMatrixWebPanel(spec: MatrixPanelSpec, panel: PanelSceneObject) {
        val entity = panel.entity
        val root = panel.rootView
        val webView: WebView? = root?.findViewById(R.id.mx_webview)
        if (root == null || webView == null || entity == null) {
            log.error(
                "MATRIX registerPanels: root, webview or entity was null",
                mapOf("panel" to spec.label),
            )
            return
        }
        // Keeping the WebView lets closePanel destroy it and lets logGrabEdgesForDiagnostics send
        // it the first-grab hook.
        activePanels[entity.id] = ActivePanel(entity, webView)

        // These per-panel values reach the page only through pushStatus.
        var touchDowns = 0
        var hovering = false
        // The posted block reads touchDowns and hovering when it runs, so it sends the latest
        // values. The JS guard makes the call a no-op until the page defines ellelinMatrixStatus.
        fun pushStatus() {
            // post moves the script onto the view's own thread, which evaluateJavascript requires;
            // an exception is logged rather than thrown.
            webView.post {
                try {
                    webView.evaluateJavascript(
                        "if (window.ellelinMatrixStatus) { window.ellelinMatrixStatus($touchDowns, $hovering); }",
                        null,
                    )
                } catch (e: Exception) {
                    log.error("MATRIX pushStatus: evaluateJavascript failed", e)
                }
            }
        }

        // JavaScript is needed both for the bridge callbacks and for the status function.
        webView.settings.javaScriptEnabled = true
        // The JS name "EllelinMatrix" must match what MatrixWebPage emits. The interface becomes
        // visible to the page only on a load that starts after this call, and the load comes at
        // the end of this method.
        webView.addJavascriptInterface(MatrixWebBridge(spec, entity.id), "EllelinMatrix")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                log.info("MATRIX WebView onPageFinished", mapOf("panel" to spec.label))
                // The status is pushed again once the page has loaded, because calls made before
                // then find no ellelinMatrixStatus.
                pushStatus()
            }
        }
        // As on the native panel, a down event bumps the counter, and false lets the WebView
        // handle the touch itself.
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                touchDowns++
                pushStatus()
                log.info(
                    "MATRIX touch down",
                    matrixAttributes(spec, entity.id) + mapOf(
                        "touchDowns" to touchDowns.toString(),
                        "x" to event.x.toString(),
                        "y" to event.y.toString(),
                    ),
                )
                OtlpLogger.flushNow()
            }
            false
        }
        var lastHoverMs = 0L
        // Enter and exit push the new hover state to the page; the logging rate limit is the same
        // as on the native panel.
        webView.setOnHoverListener { _, event ->
            val entering = event.actionMasked == MotionEvent.ACTION_HOVER_ENTER
            val exiting = event.actionMasked == MotionEvent.ACTION_HOVER_EXIT
            if (entering || exiting) {
                hovering = entering
                pushStatus()
            }
            val now = System.currentTimeMillis()
            if (entering || exiting || now - lastHoverMs >= MATRIX_HOVER_LOG_INTERVAL_MS) {
                lastHoverMs = now
                log.info(
                    "MATRIX hover",
                    matrixAttributes(spec, entity.id) + mapOf(
                        "action" to MotionEvent.actionToString(event.action),
                        "x" to event.x.toString(),
                        "y" to event.y.toString(),
                    ),
                )
                OtlpLogger.flushNow()
            }
            false
        }

        bindMatrixResizeBar(root, spec, entity)
        logMatrixWiredUp(spec, panel, entity)

        // The page is built from the same spec text as the native panels and gets the
        // WEBVIEW_COLORS values from the plan as they are, not the alpha-forced copy.
        val html = MatrixWebPage.build(spec.text(), MatrixPanelPlan.WEBVIEW_COLORS)
        // The page loads last, after the bridge and client are set, so the bridge is present on
        // this load and onPageFinished reaches the client above.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // --- Resize bar (shared by native and WebView panels) ---

    private fun bindMatrixResizeBar(root: View, spec: MatrixPanelSpec, entity: Entity) {
        // Specs that are not resizable get no state, so drainResizeRequests never sees them.
        if (!spec.resizable) return
        val bar = root.findViewById<View>(R.id.mx_resize_bar)
        // A resizable spec whose layout lacks mx_resize_bar is logged and left without resizing.
        if (bar == null) {
            log.error("MATRIX bindMatrixResizeBar: layout has no resize bar", mapOf("panel" to spec.label))
            return
        }
        val minus = root.findViewById<Button>(R.id.mx_minus)
        val plus = root.findViewById<Button>(R.id.mx_plus)
        val sizeView = root.findViewById<TextView>(R.id.mx_size)
        val state = MatrixResizeState(entity = entity, label = spec.label)
        // Keying by entity id lets closePanel drop this state along with the rest of the panel's
        // tracking.
        matrixResizeStates[entity.id] = state
        minus.text = "[-] MNIEJSZY"
        plus.text = "WIEKSZY [+]"
        sizeView.text = matrixSizeText(state.scale)
        // drainResizeRequests calls this from the tick, so the label change is posted to the
        // view's thread.
        state.onScaleChanged = { scale ->
            sizeView.post { sizeView.text = matrixSizeText(scale) }
        }
        // Clicks only queue a direction; the scale changes on a later tick.
        minus.setOnClickListener { requestMatrixResize(state, -1) }
        plus.setOnClickListener { requestMatrixResize(state, 1) }
    }

    /**
     * A scale at or above RESIZE_SCALE_MAX gets ' (MAX)' after MatrixPanelPlan.sizeLabel, one at
     * or below RESIZE_SCALE_MIN gets ' (MIN)', and any scale between gets no suffix.
     */
    private fun matrixSizeText(scale: Float): String {
        val cap = when {
            scale >= MatrixPanelPlan.RESIZE_SCALE_MAX -> " (MAX)"
            scale <= MatrixPanelPlan.RESIZE_SCALE_MIN -> " (MIN)"
            else -> ""
        }
        return "${MatrixPanelPlan.sizeLabel(scale)}$cap"
    }

    /** Records the requested resize direction; [drainResizeRequests] applies it on the tick. */
    private fun requestMatrixResize(state: MatrixResizeState, direction: Int) {
        // Only the latest pending intent survives; the tick thread decides if it lands.
        state.pending.set(direction)
        // The logged scale is the value before this request is applied.
        log.info(
            "MATRIX resize requested",
            mapOf("panel" to state.label, "direction" to direction.toString(), "scale" to state.scale.toString()),
        )
    }

    /**
     * Applies pending resize requests on the tick thread, skipping requests that come too
     * soon or target a grabbed panel. The Scale request is logged and flushed before the
     * SDK call so a crash during the apply leaves a trail.
     */
    private fun drainResizeRequests() {
        // Early exit on ticks when no resizable panel has been bound.
        if (matrixResizeStates.isEmpty()) return
        val now = System.currentTimeMillis()
        for (state in matrixResizeStates.values) {
            // getAndSet(0) reads and clears the request in one step, so a click arriving meanwhile
            // is kept for the next tick and no request is applied twice.
            val direction = state.pending.getAndSet(0)
            if (direction == 0) continue
            val attrs = mapOf("panel" to state.label, "entityId" to state.entity.id.toString())
            // A request that comes too soon is cleared, not kept: the button must be pressed again
            // once the interval has passed.
            if (!MatrixPanelPlan.isResizeIntervalElapsed(state.lastAppliedMs, now)) {
                log.info("MATRIX resize dropped (too soon)", attrs)
                continue
            }
            // A grabbed panel is not scaled, and its request is discarded as well.
            if (state.entity.hasComponent<Grabbable>()) {
                val grabbable = state.entity.getComponent<Grabbable>()
                if (grabbable.isGrabbed) {
                    log.info("MATRIX resize dropped (panel is grabbed)", attrs)
                    continue
                }
            }
            val before = state.scale
            // nextResizeScale returns the same value at a limit, which leads to the branch below.
            val next = MatrixPanelPlan.nextResizeScale(before, direction)
            if (next == before) {
                log.info("MATRIX resize at limit", attrs + mapOf("scale" to before.toString()))
                // The label is refreshed anyway, so it shows the (MAX) or (MIN) suffix from
                // matrixSizeText.
                state.onScaleChanged?.invoke(before)
                continue
            }
            try {
                // resultingWidthM is the plan's panel width times the new scale, for example 0.7 m
                // × 1.25 = 0.875 m.
                log.info(
                    "MATRIX resize: about to set Scale",
                    attrs + mapOf(
                        "currentScale" to before.toString(),
                        "nextScale" to next.toString(),
                        "resultingWidthM" to (MatrixPanelPlan.PANEL_WIDTH_M * next).toString(),
                        "resultingHeightM" to (MatrixPanelPlan.PANEL_HEIGHT_M * next).toString(),
                    ),
                )
                OtlpLogger.flushBlocking(MATRIX_RESIZE_FLUSH_WAIT_MS)
                // A uniform Scale on all three axes keeps the panel's aspect ratio.
                state.entity.setComponent(Scale(Vector3(next, next, next)))
                // The state changes only after setComponent returns, so a throw leaves scale and
                // lastAppliedMs at their old values.
                state.scale = next
                state.lastAppliedMs = now
                log.info("MATRIX resize: Scale set", attrs + mapOf("scale" to next.toString()))
                state.onScaleChanged?.invoke(next)
            } catch (e: Exception) {
                log.error("MATRIX resize: setComponent(Scale) threw", e)
            }
        }
    }

    // --- Copy matrix ---

    private fun matrixColor(spec: MatrixPanelSpec, clicks: Int): Int {
        // clicks modulo the palette size picks the entry; for example, click 5 with a four-color
        // palette uses index 1.
        val palette = if (spec.content == MatrixContent.WEBVIEW) MATRIX_WEBVIEW_COLORS else MATRIX_NATIVE_COLORS
        return palette[clicks % palette.size]
    }

    /**
     * Common log attributes; grabEverSeen turns true once any panel has been grabbed, and
     * thisPanelGrabbed once this one has.
     */
    private fun matrixAttributes(spec: MatrixPanelSpec, entityId: Long) = mapOf(
        "panel" to spec.label,
        "content" to spec.content.code,
        "shape" to "QUAD",
        "grab" to spec.grab.code,
        "resizable" to spec.resizable.toString(),
        "entityId" to entityId.toString(),
        "grabEverSeen" to firstGrabSeen.isNotEmpty().toString(),
        "thisPanelGrabbed" to firstGrabSeen.contains(entityId).toString(),
    )

    /** Bridge for the WebView panels; JS calls back on click through `EllelinMatrix`. */
    private inner class MatrixWebBridge(
        private val spec: MatrixPanelSpec,
        private val entityId: Long,
    ) {
        // Called from page script on a WebView background thread; the count comes from the page
        // and is only logged here.
        @JavascriptInterface
        fun onClick(count: Int) {
            log.info("MATRIX click", matrixAttributes(spec, entityId) + mapOf("clicks" to count.toString()))
            OtlpLogger.flushNow()
        }
    }

    /**
     * Creates one entity per spec at its start placement; the panel callbacks registered earlier
     * then wire each entity's views.
     */
    private fun createMatrixPanels() {
        for (spec in MatrixPanelPlan.specs) {
            val position = MatrixPanelPlan.placement(spec)
            // The Quaternion is given Euler angles in degrees in the order pitch, yaw, roll, as in
            // spawnNewPanel, so matrix panels turn only about the vertical axis.
            val rotation = Quaternion(0f, position.yawDegrees, 0f)
            val transform = Transform(
                Pose(Vector3(position.x, position.y, position.z), rotation),
            )
            val registrationId = matrixRegistrationIds.getValue(spec.label)
            // DEFAULT uses the toolkit's default Grabbable, while FACE passes true and
            // GrabbableType.FACE, as spawned panels do.
            val entity = when (spec.grab) {
                MatrixGrab.DEFAULT -> Entity.createPanelEntity(registrationId, transform, Grabbable())
                MatrixGrab.FACE ->
                    Entity.createPanelEntity(registrationId, transform, Grabbable(true, GrabbableType.FACE))
            }
            // Stored by label so recenter and the late log can find the entity; activePanels is
            // filled later, by the panel callback.
            matrixEntities[spec.label] = entity
            log.info(
                "MATRIX panel entity created",
                mapOf(
                    "panel" to spec.label,
                    "entityId" to entity.id.toString(),
                    "position" to "${position.x},${position.y},${position.z}",
                    "yawDegrees" to position.yawDegrees.toString(),
                    "bearingDegrees" to spec.bearingDegrees.toString(),
                    "creationPhase" to "onSceneReady",
                    "config" to "layerConfig+includeGlass=false (v2)",
                    "hasToolkitGrabbable" to entity.hasComponent<Grabbable>().toString(),
                ),
            )
        }
        OtlpLogger.flushNow()
    }

    /**
     * Any exception while reading the pose becomes null, which recenterPanels treats like an
     * unusable pose.
     */
    private fun readViewerSample(): ViewerSample? = try {
        val viewerPose = scene.getViewerPose()
        // Rotating Vector3.Forward by the head orientation gives the view direction, of which only
        // x and z are kept for the heading.
        val forward = (viewerPose.q * Vector3.Forward).normalize()
        ViewerSample(
            headY = viewerPose.t.y,
            forwardX = forward.x,
            forwardZ = forward.z,
            x = viewerPose.t.x,
            z = viewerPose.t.z,
        )
    } catch (e: Exception) {
        null
    }

    /**
     * Steps run in this order: interval check, pose check, heading, then all targets are built,
     * logged and flushed, and only after that is each panel that is not grabbed moved.
     */
    private fun recenterPanels() {
        val now = System.currentTimeMillis()
        if (!MatrixPanelPlan.isRecenterIntervalElapsed(lastRecenterMs, now)) {
            log.info("recenter ignored (pressed too soon)")
            return
        }
        val viewer = readViewerSample()
        if (viewer == null || !MatrixPanelPlan.isViewerPoseUsable(viewer.headY, viewer.forwardX, viewer.forwardZ)) {
            log.info(
                "recenter ignored (viewer pose not usable: not tracked or looking straight up/down)",
                mapOf(
                    "headY" to (viewer?.headY?.toString() ?: "none"),
                    "forward" to (viewer?.let { "${it.forwardX},${it.forwardZ}" } ?: "none"),
                ),
            )
            return
        }
        // The time is stored once the pose is usable and before the spawn check, so a press before
        // the panels exist still starts the interval.
        lastRecenterMs = now
        val headingDegrees = MatrixPanelPlan.headingDegrees(viewer.forwardX, viewer.forwardZ)
        if (!panelsSpawned) {
            log.info("recenter ignored (panels not created yet)")
            return
        }
        val previousHeading = layoutHeadingDeg
        layoutHeadingDeg = headingDegrees
        // Placements are computed from the head's height and floor position, so panels gather
        // around where the user stands now, not around the origin.
        val eyeY = viewer.headY
        val centerX = viewer.x
        val centerZ = viewer.z

        val moves = mutableListOf<PanelMove>()
        for (spec in MatrixPanelPlan.specs) {
            // Specs whose entity was never created are left out of the moves.
            val entity = matrixEntities[spec.label] ?: continue
            moves += PanelMove(
                spec.label,
                entity,
                MatrixPanelPlan.placement(spec, headingDegrees, eyeY, centerX, centerZ),
            )
        }
        // The version label moves with the matrix, using its own placement.
        versionEntity?.let { entity ->
            moves += PanelMove(
                "VERSION",
                entity,
                MatrixPanelPlan.versionPlacement(headingDegrees, eyeY, centerX, centerZ),
            )
        }
        log.info(
            "recenter: about to move panels",
            mapOf(
                "count" to moves.size.toString(),
                "headingDegrees" to headingDegrees.toString(),
                "previousHeadingDegrees" to previousHeading.toString(),
                "eyeY" to eyeY.toString(),
                "center" to "$centerX,$centerZ",
            ),
        )
        for (move in moves) {
            log.info(
                "recenter: target",
                mapOf(
                    "panel" to move.label,
                    "entityId" to move.entity.id.toString(),
                    "position" to "${move.pose.x},${move.pose.y},${move.pose.z}",
                    "yawDegrees" to move.pose.yawDegrees.toString(),
                ),
            )
        }
        // Flush so the "about to move" lines are shipped before setComponent runs.
        OtlpLogger.flushBlocking(RECENTER_FLUSH_WAIT_MS)
        var moved = 0
        var skipped = 0
        // Each move has its own try, so one failing setComponent does not stop the remaining
        // panels.
        for (move in moves) {
            try {
                // Skip panels that are currently grabbed.
                if (move.entity.hasComponent<Grabbable>()) {
                    val grabbable = move.entity.getComponent<Grabbable>()
                    if (grabbable.isGrabbed) {
                        skipped++
                        log.info("recenter: skipped (panel is grabbed)", mapOf("panel" to move.label))
                        continue
                    }
                }
                // Only yaw is set, as in the initial placement.
                move.entity.setComponent(
                    Transform(
                        Pose(
                            Vector3(move.pose.x, move.pose.y, move.pose.z),
                            Quaternion(0f, move.pose.yawDegrees, 0f),
                        ),
                    ),
                )
                moved++
            } catch (e: Exception) {
                log.error("recenter: setComponent(Transform) threw for ${move.label}", e)
            }
        }
        // moved plus skipped is below moves.size when setComponent threw for some panel.
        log.info("recenter: done", mapOf("moved" to moved.toString(), "skipped" to skipped.toString(), "headingDegrees" to headingDegrees.toString()))
        OtlpLogger.flushNow()
    }

    /** Logs the matrix panels' components once, 180 ticks after they exist, to see what remains on them. */
    private fun logMatrixLateComponents() {
        // Counting starts only once matrix entities exist, and the log never runs again once
        // written.
        if (matrixLateLogged || matrixEntities.isEmpty()) return
        matrixTicks++
        if (matrixTicks < MATRIX_LATE_LOG_TICKS) return
        matrixLateLogged = true
        for ((label, entity) in matrixEntities) {
            log.info(
                "MATRIX components after ISDK settled",
                mapOf(
                    "panel" to label,
                    "entityId" to entity.id.toString(),
                    "hasToolkitGrabbable" to entity.hasComponent<Grabbable>().toString(),
                    "hasIsdkGrabbable" to entity.hasComponent<IsdkGrabbable>().toString(),
                    "hasIsdkPanelDimensions" to entity.hasComponent<IsdkPanelDimensions>().toString(),
                ) + describeHitTestState(entity),
            )
            // Mesh bounds are logged for each panel right after its component line.
            logMatrixMeshBounds(label, entity)
        }
        OtlpLogger.flushNow()
    }

    /**
     * Read-only probe: reports whether the entity has a Hittable component, its value,
     * and the hittable property of its Panel component.
     */
    private fun describeHitTestState(entity: Entity): Map<String, String> {
        // Each read has its own try that turns an exception into a read-failed string, so these
        // probes cannot make the log call they feed throw.
        val panelHittable =
            try {
                if (entity.hasComponent<Panel>()) {
                    entity.getComponent<Panel>().hittable.toString()
                } else {
                    "no-panel-component"
                }
            } catch (e: Exception) {
                "read-failed:${e.message}"
            }
        val hittableComp =
            try {
                if (entity.hasComponent<Hittable>()) {
                    entity.getComponent<Hittable>().hittable.toString()
                } else {
                    "absent"
                }
            } catch (e: Exception) {
                "read-failed:${e.message}"
            }
        // hasHittableComponent is read outside the try blocks.
        return mapOf(
            "hasHittableComponent" to entity.hasComponent<Hittable>().toString(),
            "hittableComponentValue" to hittableComp,
            "panelHittableProperty" to panelHittable,
        )
    }

    /** Read-only probe: logs the combined bounds of the panel's mesh, if it is available. */
    private fun logMatrixMeshBounds(label: String, entity: Entity) {
        try {
            // getNow(null) takes the scene object only if it is already available and does not
            // wait; otherwise the bounds are reported as unavailable.
            val sceneObject =
                systemManager.findSystem(SceneObjectSystem::class).getSceneObject(entity)
                    ?.getNow(null)
            val mesh = sceneObject?.mesh
            val bounds = mesh?.computeCombinedBounds()
            // A null scene object, mesh or bounds all end up here.
            if (bounds == null) {
                log.info("MATRIX mesh bounds", mapOf("panel" to label, "bounds" to "unavailable"))
                return
            }
            val min = bounds.min
            val max = bounds.max
            log.info(
                "MATRIX mesh bounds",
                mapOf(
                    "panel" to label,
                    "minX" to min.x.toString(),
                    "maxX" to max.x.toString(),
                    "minY" to min.y.toString(),
                    "maxY" to max.y.toString(),
                    "minZ" to min.z.toString(),
                    "maxZ" to max.z.toString(),
                ),
            )
        } catch (e: Exception) {
            log.error("MATRIX mesh bounds: failed", e)
        }
    }

    /** Registration for a WebView panel that loads [assetFile] from the app's panel assets. */
    private fun createWebViewPanelRegistration(
        registrationId: Int,
        assetFile: String,
    ): PanelRegistration = PanelRegistration(registrationId) {
        // Spawned panels share the panel_webview layout and the 0.8 × 0.5 m size with 1000 dp per
        // metre.
        layoutResourceId = R.layout.panel_webview
        config {
            width = PANEL_WIDTH_M
            height = PANEL_HEIGHT_M
            enableTransparent = true
            themeResourceId = R.style.PanelAppThemeTransparent
            layoutWidthInDp = BASE_LAYOUT_WIDTH_DP
            layoutHeightInDp = BASE_LAYOUT_HEIGHT_DP
            layoutDpi = BASE_LAYOUT_DPI
        }
        panel {
            // Copying entity and rootView to locals lets the null checks smart-cast them.
            val entity = entity
            val rootView = rootView
            if (rootView == null) {
                log.error(
                    "registerPanels: PanelSceneObject.rootView was null - panel_webview.xml layout may not have inflated correctly",
                    mapOf("assetFile" to assetFile, "registrationId" to registrationId.toString()),
                )
                return@panel
            }
            val webView: WebView? = rootView.findViewById(R.id.web_view)
            if (webView == null || entity == null) {
                log.error(
                    "registerPanels: rootView.findViewById(R.id.web_view) or PanelSceneObject.entity returned null - panel_webview.xml layout may not have inflated correctly",
                    mapOf("assetFile" to assetFile, "registrationId" to registrationId.toString()),
                )
                return@panel
            }
            // Tracking starts here, so closePanel and the grab diagnostics cover every spawned
            // panel.
            activePanels[entity.id] = ActivePanel(entity, webView)

            webView.setOnTouchListener { _, event ->
                log.debug(
                    "input: WebView onTouch",
                    mapOf(
                        "assetFile" to assetFile,
                        "entityId" to entity.id.toString(),
                        "action" to MotionEvent.actionToString(event.action),
                        "x" to event.x.toString(),
                        "y" to event.y.toString(),
                    ),
                )
                false // don't consume, let the WebView continue processing
            }
            val settings = webView.settings
            settings.javaScriptEnabled = true
            // Media on the page may start playing without a user gesture.
            settings.mediaPlaybackRequiresUserGesture = false
            // The page can call EllelinPanel.close(), which ends in closePanel for this entity id.
            webView.addJavascriptInterface(EllelinPanelBridge(entity.id), "EllelinPanel")
            webView.webViewClient = WebPanelViewClient(this@MainActivity, assetFile, entity, webView)
            val url = "file:///android_asset/panels/$assetFile"
            log.info(
                "registerPanels: loading WebView content",
                mapOf("assetFile" to assetFile, "url" to url, "entityId" to entity.id.toString()),
            )
            webView.loadUrl(url)
        }
    }

    /** Registration for the version label: a TextView showing the version line and the recenter hint. */
    private fun createVersionPanelRegistration(): PanelRegistration =
        PanelRegistration(R.id.panel_version) {
            layoutResourceId = R.layout.panel_version
            config {
                width = MatrixPanelPlan.VERSION_PANEL_WIDTH_M
                height = MatrixPanelPlan.VERSION_PANEL_HEIGHT_M
                themeResourceId = R.style.PanelAppThemeTransparent
                // The 600 × 200 dp layout at 320 dpi holds the version line and the smaller
                // recenter hint below it.
                layoutWidthInDp = 600f
                layoutHeightInDp = 200f
                layoutDpi = 320
                layerConfig = LayerConfig()
                includeGlass = false
            }
            panel {
                val text: TextView? = rootView?.findViewById(R.id.version_text)
                if (text == null) {
                    log.error("VERSION registerPanels: version_text was null")
                    return@panel
                }
                // The recenter hint goes on its own, smaller line below the version.
                val body = SpannableStringBuilder().apply {
                    append(MatrixPanelPlan.versionLabelText(BuildConfig.VERSION_NAME))
                    append('\n')
                    val hintStart = length
                    append(MatrixPanelPlan.recenterHintText())
                    // The span covers only the hint, from just after the newline to the end, at
                    // 72% of the version line's size.
                    setSpan(RelativeSizeSpan(0.72f), hintStart, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                text.text = body
                log.info("VERSION panel wired up", mapOf("versionName" to BuildConfig.VERSION_NAME))
                OtlpLogger.flushNow()
            }
        }

    /** Creates the version panel entity at [MatrixPanelPlan.versionPlacement]; it is not grabbable. */
    private fun createVersionPanel() {
        // Called with no arguments, versionPlacement gives the start position; recenterPanels
        // later calls it with the current heading and head position.
        val position = MatrixPanelPlan.versionPlacement()
        val transform = Transform(
            Pose(Vector3(position.x, position.y, position.z), Quaternion(0f, position.yawDegrees, 0f)),
        )
        // Created without Grabbable, so recenterPanels never skips it as grabbed.
        val entity = Entity.createPanelEntity(R.id.panel_version, transform)
        versionEntity = entity
        log.info(
            "VERSION panel entity created",
            mapOf(
                "versionName" to BuildConfig.VERSION_NAME,
                "entityId" to entity.id.toString(),
                "position" to "${position.x},${position.y},${position.z}",
                "yawDegrees" to position.yawDegrees.toString(),
            ),
        )
        OtlpLogger.flushNow()
    }

    /**
     * Bridge object exposed to JS as `EllelinPanel` via
     * `WebView.addJavascriptInterface(bridge, "EllelinPanel")`.
     */
    private inner class EllelinPanelBridge(private val entityId: Long) {
        /**
         * Runs on a WebView background thread; closePanel moves the teardown onto the UI thread.
         */
        @JavascriptInterface
        fun close() {
            log.info(
                "EllelinPanelBridge.close() called from WebView JS",
                mapOf("entityId" to entityId.toString()),
            )
            closePanel(entityId)
        }
    }

    /**
     * Reached through joystickScaleHandler's applyScaleDelta callback. The current scale is read
     * from the x axis, or 1 without a Scale component; for example 1.0 + 0.1 gives 1.1 if that
     * lies within SCALE_MIN..SCALE_MAX, making the panel 0.88 × 0.55 m.
     */
    private fun applyScaleDelta(entity: Entity, delta: Float) {
        val currentScale =
            if (entity.hasComponent<Scale>()) {
                entity.getComponent<Scale>().scale.x
            } else {
                1f
            }
        val nextScale = (currentScale + delta).coerceIn(JoystickPanelScaleHandler.SCALE_MIN, JoystickPanelScaleHandler.SCALE_MAX)
        // A clamped value equal to the current one means the panel is at a limit, so nothing is
        // set or logged.
        if (nextScale == currentScale) return
        val widthMeters = PANEL_WIDTH_M * nextScale
        val heightMeters = PANEL_HEIGHT_M * nextScale
        try {
            // Logged before the native setComponent so a failure inside it can be placed.
            log.info(
                "applyScaleDelta: about to set Scale component",
                mapOf(
                    "entityId" to entity.id.toString(),
                    "currentScale" to currentScale.toString(),
                    "nextScale" to nextScale.toString(),
                    "resultingWidthM" to widthMeters.toString(),
                    "resultingHeightM" to heightMeters.toString(),
                ),
            )
            entity.setComponent(Scale(Vector3(nextScale, nextScale, nextScale)))
            log.info(
                "applyScaleDelta: Scale component set successfully",
                mapOf(
                    "entityId" to entity.id.toString(),
                    "scale" to nextScale.toString(),
                ),
            )
        } catch (e: Exception) {
            log.error("applyScaleDelta: setComponent(Scale) threw", e)
        }
    }

    /**
     * Returns the first grabbed panel in the map's iteration order, which ConcurrentHashMap does
     * not fix, so with two grabbed panels either may come back.
     */
    private fun findGrabbedEntity(): Entity? {
        for (active in activePanels.values) {
            val entity = active.entity
            if (!entity.hasComponent<Grabbable>()) continue
            val grabbable = entity.getComponent<Grabbable>()
            if (grabbable.isGrabbed) return entity
        }
        return null
    }

    private fun closePanel(entityId: Long) {
        // remove returns null for an unknown id, so a second close of the same panel does nothing.
        val active = activePanels.remove(entityId) ?: return
        // The per-id tracking is cleared at once on the calling thread; only the view and entity
        // teardown wait for the UI thread.
        firstGrabSeen.remove(entityId)
        lastGrabbedState.remove(entityId)
        matrixResizeStates.remove(entityId)
        log.info("closePanel: destroying panel", mapOf("entityId" to entityId.toString()))
        // JavascriptInterface methods such as EllelinPanelBridge.close run on a WebView background
        // thread. WebView and entity teardown are moved onto the UI thread.
        runOnUiThread {
            try {
                val webView = active.webView
                if (webView != null) {
                    // The WebView is stopped and blanked before destroy, so no page keeps running
                    // while it is taken down.
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                    webView.clearHistory()
                    webView.removeAllViews()
                    webView.destroy()
                }
            } catch (e: Exception) {
                log.error("closePanel: WebView cleanup failed", e)
            }
            try {
                // The entity is destroyed even if the WebView cleanup failed.
                active.entity.destroy()
            } catch (e: Exception) {
                log.error("closePanel: Entity.destroy() failed", e)
            }
            log.info("closePanel: done", mapOf("entityId" to entityId.toString()))
        }
    }

    private fun spawnNewPanel() {
        nextSpawnedPanelIndex++
        val viewerPose = scene.getViewerPose()
        val forward = (viewerPose.q * Vector3.Forward).normalize()
        val cameraPosition = viewerPose.t
        // With the head at (0, 1.6, 0) looking along (1, 0, 0), the panel lands at (1.4, 1.6, 0).
        val panelPosition = cameraPosition + forward * SPAWN_DISTANCE_M
        // Face the panel back toward the viewer, tilted to the viewer's pitch.
        val flatForward = Vector3(forward.x, 0f, forward.z).normalize()
        // atan2(x, z) gives the heading of the flat view direction, and adding 180° turns the
        // panel to face back; for a flat forward of (1, 0, 0), atan2 gives 90° and the yaw is
        // 270°.
        val yawDegrees =
            Math.toDegrees(atan2(flatForward.x.toDouble(), flatForward.z.toDouble())).toFloat() + 180f
        // asin of the forward y gives the pitch, so y = 0.5 gives 30°; the clamp stops rounding
        // just past ±1 from making asin return NaN.
        val pitchDegrees = Math.toDegrees(asin(forward.y.toDouble().coerceIn(-1.0, 1.0))).toFloat()

        log.info(
            "spawnNewPanel: entered",
            mapOf(
                "index" to nextSpawnedPanelIndex.toString(),
                "position" to "${panelPosition.x},${panelPosition.y},${panelPosition.z}",
                "yawDegrees" to yawDegrees.toString(),
                "pitchDegrees" to pitchDegrees.toString(),
            ),
        )

        // IsdkPanelDimensions gets the same size as the registration, and the grab is on the face;
        // the panel_new callback wires the views and adds the entity to activePanels.
        val entity = Entity.createPanelEntity(
            R.id.panel_new,
            Transform(Pose(panelPosition, Quaternion(pitchDegrees, yawDegrees, 0f))),
            Grabbable(true, GrabbableType.FACE),
            IsdkPanelDimensions(Vector2(PANEL_WIDTH_M, PANEL_HEIGHT_M)),
        )
        log.info(
            "spawnNewPanel: panel entity created",
            mapOf(
                "entityId" to entity.id.toString(),
                "index" to nextSpawnedPanelIndex.toString(),
                "creationYawDegrees" to yawDegrees.toString(),
                "creationPitchDegrees" to pitchDegrees.toString(),
            ),
        )

        // Breadcrumb: whether IsdkPanelDimensions is present right after creation.
        logIsdkPanelDimensionsPresence(entity, "after-create")
    }

    /** Diagnostic helper: logs whether an entity currently has [IsdkPanelDimensions]. */
    private fun logIsdkPanelDimensionsPresence(entity: Entity, stage: String) {
        val present = entity.hasComponent<IsdkPanelDimensions>()
        log.info(
            "logIsdkPanelDimensionsPresence: $stage",
            mapOf(
                "entityId" to entity.id.toString(),
                "stage" to stage,
                "hasIsdkPanelDimensions" to present.toString(),
            ),
        )
    }

    private fun pollControllers() {
        // The query runs every tick, so controllers that appear later are picked up; only local
        // ones are used.
        val withController = Query.where { has(Controller.id) }.eval()
        val local = withController.filter { it.isLocal }
        for (entity in local) {
            val controller = entity.getComponent<Controller>()
            // A bit counts only when it is set in both buttonState and changedButtons, so a press
            // fires while a release, changed but no longer down, does not.
            val aPressed =
                (controller.buttonState and controller.changedButtons and ButtonBits.ButtonA) != 0
            if (aPressed) {
                log.info("pollControllers: A button pressed, spawning new panel")
                spawnNewPanel()
            }

            // B and Y share one mask, so either one triggers recenterPanels, and only once per
            // tick for each controller even if both changed.
            val recenter =
                (controller.buttonState and controller.changedButtons and RECENTER_BUTTON_MASK) != 0
            if (recenter) {
                log.info(
                    "pollControllers: recenter button pressed",
                    mapOf("buttonState" to Integer.toHexString(controller.buttonState)),
                )
                recenterPanels()
            }

            // The handler is given each local controller even while its enabled flag is false.
            joystickScaleHandler.onControllerTick(controller)
        }

        // Grab edges are checked once per tick, after all controllers.
        logGrabEdgesForDiagnostics()
    }

    /**
     * Diagnostic helper: logs the pose of every tracked panel when it becomes grabbed and
     * when it is released, and tells the panel's WebView about its first grab.
     */
    private fun logGrabEdgesForDiagnostics() {
        for (active in activePanels.values) {
            val entity = active.entity
            if (!entity.hasComponent<Grabbable>()) continue
            val grabbable = entity.getComponent<Grabbable>()
            val isGrabbedNow = grabbable.isGrabbed
            // Missing history counts as not grabbed, so a panel grabbed on its first tracked tick
            // still logs the grab edge.
            val wasGrabbedBefore = lastGrabbedState[entity.id] ?: false
            if (isGrabbedNow && !wasGrabbedBefore) {
                val transform = if (entity.hasComponent<Transform>()) entity.getComponent<Transform>() else null
                val translation = transform?.transform?.t
                val rotation = transform?.transform?.q
                val tStr = if (translation != null) "${translation.x},${translation.y},${translation.z}" else "unknown"
                val rStr = if (rotation != null) "${rotation.x},${rotation.y},${rotation.z},${rotation.w}" else "unknown"
                log.info(
                    "logGrabEdgesForDiagnostics: entity just became grabbed (first or re-grab)",
                    mapOf(
                        "entityId" to entity.id.toString(),
                        "positionAtGrabStart" to tStr,
                        "rotationAtGrabStart" to rStr,
                    ),
                )
                // add returns true only the first time for an id, so the WebView hook runs once
                // per entity; native panels have no WebView and only get the log.
                if (firstGrabSeen.add(entity.id)) {
                    active.webView?.let { dispatchFirstGrabToWebView(it, entity.id) }
                }
            } else if (!isGrabbedNow && wasGrabbedBefore) {
                val transform = if (entity.hasComponent<Transform>()) entity.getComponent<Transform>() else null
                val translation = transform?.transform?.t
                val rotation = transform?.transform?.q
                val tStr = if (translation != null) "${translation.x},${translation.y},${translation.z}" else "unknown"
                val rStr = if (rotation != null) "${rotation.x},${rotation.y},${rotation.z},${rotation.w}" else "unknown"
                log.info(
                    "logGrabEdgesForDiagnostics: entity just released",
                    mapOf(
                        "entityId" to entity.id.toString(),
                        "positionAtRelease" to tStr,
                        "rotationAtRelease" to rStr,
                    ),
                )
            }
            // Stored on every tick, so the next tick compares against this one.
            lastGrabbedState[entity.id] = isGrabbedNow
        }
    }

    /** Calls `window.ellelinOnFirstGrab()` in a panel's WebView so its grab hint can hide.
     *  Best-effort: the JS hook may be absent; failures are logged, never thrown. */
    internal fun dispatchFirstGrabToWebView(webView: WebView, entityId: Long) {
        webView.post {
            try {
                // The JS guard makes this a no-op on pages that define no ellelinOnFirstGrab.
                webView.evaluateJavascript(
                    "if (window.ellelinOnFirstGrab) { window.ellelinOnFirstGrab(); }",
                    null,
                )
                log.info(
                    "dispatchFirstGrabToWebView: hint overlay hide requested",
                    mapOf("entityId" to entityId.toString()),
                )
            } catch (e: Exception) {
                log.error("dispatchFirstGrabToWebView: evaluateJavascript failed", e)
            }
        }
    }

    /**
     * Each tick polls controllers first, so spawns and recenters happen before the late log and
     * the resize drain.
     */
    override fun onSceneTick() {
        super.onSceneTick()
        pollControllers()
        logMatrixLateComponents()
        drainResizeRequests()
    }

    override fun onSceneReady() {
        super.onSceneReady()
        log.info(
            "onSceneReady: entered",
            mapOf("panelsSpawnedBefore" to panelsSpawned.toString()),
        )
        // LOCAL_FLOOR measures y from the floor, so the plan's placement heights and the head's Y
        // share that origin.
        scene.setReferenceSpace(ReferenceSpace.LOCAL_FLOOR)
        log.info("onSceneReady: setReferenceSpace(LOCAL_FLOOR) done")
        scene.enablePassthrough(true)
        log.info("onSceneReady: enablePassthrough(true) done")
        // If onSceneReady runs again, this flag keeps the panels from being created twice.
        if (panelsSpawned) {
            log.info("onSceneReady: panels already spawned, skipping re-spawn")
            return
        }
        spawnInitialPanels()
    }

    /** Spawns the matrix panels and the version label. */
    private fun spawnInitialPanels() {
        createMatrixPanels()
        createVersionPanel()
        // The flag is set only after both kinds of entity exist, which is what recenterPanels
        // checks before moving anything.
        panelsSpawned = true
        log.info(
            "onSceneReady: completed",
            mapOf(
                "panelsSpawnedAfter" to panelsSpawned.toString(),
                "panelCount" to MatrixPanelPlan.TOTAL_PANEL_COUNT.toString(),
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.info("onCreate: entered")
        // The checker gets the application context, and checkOnStartup also receives the activity.
        val checker = UpdateChecker(applicationContext)
        updateChecker = checker
        checker.checkOnStartup(this)
        log.info("onCreate: completed, update check scheduled")
    }

    override fun onDestroy() {
        log.info("onDestroy: entered", mapOf("activePanelCount" to activePanels.size.toString()))
        try {
            // Close each panel on its own so one failure doesn't stop the rest;
            // activePanels is cleared even if something throws.
            for (id in activePanels.keys.toList()) {
                try {
                    closePanel(id)
                } catch (e: Exception) {
                    log.error("onDestroy: closePanel failed for entity", e)
                }
            }
        } finally {
            // closePanel has already removed the ids, so clear() only catches what is left if the
            // loop threw.
            activePanels.clear()
        }
        log.info("onDestroy: completed")
        // onDestroy runs on the UI thread, where runOnUiThread in closePanel runs its block at
        // once, so the panel teardown has finished before super.onDestroy.
        super.onDestroy()
    }
}
