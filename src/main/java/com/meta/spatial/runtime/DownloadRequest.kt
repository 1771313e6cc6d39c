package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/**
 * Equality, hashCode and copy() for this data class cover every property, including the validator
 * lambdas and the headers map. Two requests that differ only in lambda instances therefore compare
 * by those lambdas' own equals.
 */
data class DownloadRequest(
    val uri: Uri,
    val destinationFile: File,
    val pakName: String,
    val expectedSizeBytes: Long? = null,

    /**
     * Optional validator for the downloaded file.
     *
     * Return null if valid, or a DownloadError to reject the download.
     */
    val validator: ((File) -> DownloadError?)? = null,

    /**
     * Whether this download may resume from a previously downloaded partial file.
     *
     * - true (default): allow resume.
     * - false: force a fresh download from byte 0.
     */
    val allowResume: Boolean = true,

    /**
     * Optional content validator for a resumed partial file. Receives (partialFile,
     * partialBytesOnDisk) and should return true if the existing partial bytes are trusted (the
     * resume is allowed) or false to discard the partial and start fresh from byte 0.
     */
    val resumeValidator: ((partialFile: File, partialBytes: Long) -> Boolean)? = null,

    /** Per-request HTTP headers (e.g. Authorization: Bearer <jwt>). */
    val headers: Map<String, String> = emptyMap(),

    /**
     * Optional hook that receives the attempt number and returns auth headers to use for that
     * attempt.
     */
    val refreshAuthHeaders: ((attempt: Int) -> Map<String, String>)? = null,

    /** Maximum time the validator callback is allowed to run, in milliseconds. */
    val validatorTimeoutMs: Long? = null,
)
