package com.meta.spatial.toolkit

/** A point in a 2D plane. */
data class Point2D(val x: Float, val y: Float)
