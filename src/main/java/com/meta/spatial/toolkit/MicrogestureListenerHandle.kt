package com.meta.spatial.toolkit

/** Returned by MicrogesturesSystem.addListener; removes that listener again. */
data class MicrogestureListenerHandle(val id: Long)
