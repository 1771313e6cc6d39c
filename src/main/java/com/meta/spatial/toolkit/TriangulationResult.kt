package com.meta.spatial.toolkit

/**
 * Data class representing the result of triangulation.
 *
 * @property vertices List of 2D points used to define the triangulated mesh
 * @property indices List of vertex indices defining triangles (groups of 3 indices per triangle)
 */
data class TriangulationResult(
    val vertices: List<Point2D>,
    val indices: List<Int>,
)
