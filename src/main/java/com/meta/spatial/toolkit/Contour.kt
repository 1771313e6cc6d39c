package com.meta.spatial.toolkit

/** A closed outline, its points in order. */
data class Contour(val points: List<Point2D>)
