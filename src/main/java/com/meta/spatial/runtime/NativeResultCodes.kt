package com.meta.spatial.runtime

/** Names of the XR runtime result codes that native calls fail with. */
internal fun getErrorCodeMap(): Map<Int, String> = errorCodeMap

private val errorCodeMap: Map<Int, String> =
    mapOf(
        -1 to "XR_ERROR_VALIDATION_FAILURE",
        -2 to "XR_ERROR_RUNTIME_FAILURE",
        -3 to "XR_ERROR_OUT_OF_MEMORY",
        -4 to "XR_ERROR_API_VERSION_UNSUPPORTED",
        -6 to "XR_ERROR_INITIALIZATION_FAILED",
        -7 to "XR_ERROR_FUNCTION_UNSUPPORTED",
        -8 to "XR_ERROR_FEATURE_UNSUPPORTED",
        -9 to "XR_ERROR_EXTENSION_NOT_PRESENT",
        -10 to "XR_ERROR_LIMIT_REACHED",
        -11 to "XR_ERROR_SIZE_INSUFFICIENT",
        -12 to "XR_ERROR_HANDLE_INVALID",
        -13 to "XR_ERROR_INSTANCE_LOST",
        -14 to "XR_ERROR_SESSION_RUNNING",
        -16 to "XR_ERROR_SESSION_NOT_RUNNING",
        -17 to "XR_ERROR_SESSION_LOST",
    )
