package app.ellelin.xr

/**
 * Thin component-scoped logging wrapper over [OtlpLogger].
 *
 * Holds a fixed "component" label and forwards each severity level to the corresponding
 * [OtlpLogger] method, stamping the label onto every attribute map. Call sites that want a
 * shared label across many log lines can hold a ComponentLogger instance instead of repeating
 * the label in every attr map; one-off / file-top-level functions can just call [OtlpLogger]
 * directly.
 */
class ComponentLogger(private val component: String) {

    fun debug(message: String, attrs: Map<String, String> = emptyMap()) {
        OtlpLogger.debug(message, attrs + ("component" to component))
    }

    fun info(message: String, attrs: Map<String, String> = emptyMap()) {
        OtlpLogger.info(message, attrs + ("component" to component))
    }

    fun warn(message: String, attrs: Map<String, String> = emptyMap()) {
        OtlpLogger.warn(message, attrs + ("component" to component))
    }

    fun error(message: String, attrs: Map<String, String> = emptyMap()) {
        OtlpLogger.error(message, attrs + ("component" to component))
    }

    fun error(message: String, throwable: Throwable) {
        OtlpLogger.error(
            message,
            mapOf(
                "component" to component,
                "exception.type" to (throwable::class.simpleName ?: "Unknown"),
                "exception.message" to (throwable.message ?: ""),
            ),
        )
    }
}
