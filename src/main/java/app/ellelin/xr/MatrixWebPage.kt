package app.ellelin.xr

/**
 * Builds the self-contained HTML page a click-target panel renders.
 *
 * The page has:
 *  - a large #target element that cycles its background colour per click,
 *  - a #count element showing `CLICKS: n`,
 *  - a `window.ellelinMatrixStatus(touchDowns, hover)` hook that renders the touch-down
 *    count and hover state, and
 *  - a `window.EllelinMatrix.onClick(count)` JS-bridge call made on each click.
 */
internal object MatrixWebPage {

    /** Escapes the HTML-significant characters of a label before embedding it in the page. */
    fun escapeHtml(value: String): String = buildString(value.length) {
        // Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Single quotes are escaped too.
        value.forEach { c ->
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }

    /**
     * Masks off the alpha byte and pads to six hex digits, so 0xFF2196F3 gives "#2196F3" and
     * 0xFF00000A gives "#00000A".
     */
    private fun css(color: Int): String = "#%06X".format(0xFFFFFF and color)

    fun build(text: MatrixPanelText, colors: List<Int>): String {
        // The script indexes COLORS by count modulo its length, and the initial background uses
        // the first entry, so at least one colour is required.
        require(colors.isNotEmpty()) { "colors must not be empty" }
        // Each entry becomes a quoted JS string literal. css output holds only '#' and hex digits.
        val colorArray = colors.joinToString(",") { "'${css(it)}'" }
        // Each action gets its own line with a "- " prefix. An empty list adds nothing.
        val actions = text.actions.joinToString(separator = "") { "<div class=\"l\">- ${escapeHtml(it)}</div>" }
        // A null resize line adds an empty string, not an empty div.
        val resize = text.resizeLine?.let { "<div class=\"l\">${escapeHtml(it)}</div>" }.orEmpty()
        // Click n shows COLORS[n % size], so with three colours the background goes 0, 1, 2, 0.
        // The bridge call is skipped when window.EllelinMatrix is absent, so the page still counts
        // clicks on its own.
        return """<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>
html, body { margin: 0; padding: 0; width: 100%; height: 100%; font-family: sans-serif; -webkit-tap-highlight-color: transparent; }
#target { box-sizing: border-box; width: 100%; height: 100%; padding: 1.5vw; display: flex; flex-direction: column; align-items: center; justify-content: center; text-align: center; background: ${css(colors.first())}; color: #ffffff; border: 1.2vw solid #00e676; cursor: pointer; user-select: none; -webkit-user-select: none; overflow: hidden; }
.t { font-size: 4vw; font-weight: 800; }
.l { font-size: 2.1vw; margin-top: 0.5vw; }
.b { background: #ffeb3b; color: #000000; font-weight: 800; font-size: 2.2vw; padding: 0.6vw 1.2vw; margin-top: 1vw; }
#count { font-size: 9vw; font-weight: 800; line-height: 1.05; margin-top: 0.8vw; }
#status { font-size: 2.2vw; margin-top: 0.4vw; }
</style>
</head>
<body>
<div id="target">
<div class="t">${escapeHtml(text.title)}</div>
<div class="l">${escapeHtml(text.contentLine)}</div>
<div class="l">${escapeHtml(text.shapeGrabLine)}</div>
<div class="l">${escapeHtml(text.expectation)}</div>
$actions
$resize
<div class="b">${escapeHtml(text.banner)}</div>
<div id="count">CLICKS: 0</div>
<div id="status">touch-down: 0   hover: no</div>
</div>
<script>
var COLORS = [$colorArray];
var count = 0;
document.getElementById('target').addEventListener('click', function () {
  count += 1;
  document.getElementById('target').style.background = COLORS[count % COLORS.length];
  document.getElementById('count').textContent = 'CLICKS: ' + count;
  if (window.EllelinMatrix && window.EllelinMatrix.onClick) {
    window.EllelinMatrix.onClick(count);
  }
});
window.ellelinMatrixStatus = function (touchDowns, hover) {
  document.getElementById('status').textContent = 'touch-down: ' + touchDowns + '   hover: ' + (hover ? 'YES' : 'no');
};
</script>
</body>
</html>
"""
    }
}
