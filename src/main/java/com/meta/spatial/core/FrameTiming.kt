package com.meta.spatial.core

/** Timing of the last frame, all in ns: the frame's start and length, and its CPU span. */
data class FrameTiming(
    val frameStartNs: Long,
    val frameLengthNs: Long,
    val cpuStartNs: Long = 0,
    val cpuLengthNs: Long = 0,
)
