package com.meta.spatial.toolkit

import android.graphics.Color
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.TriangleMesh
import kotlin.math.abs

/**
 * Camera-facing line renderer backed by an indexed [TriangleMesh].
 *
 * Each path point becomes a left/right vertex pair, offset perpendicular to
 * the line tangent and to the direction from the current viewer position to
 * the point.
 *
 * Use after [create] with a valid [Scene]. Paths with fewer than two points
 * are retained but not drawn. [create] and [setPath] throw after destruction.
 * Width and position are rejected when NaN or infinite.
 */
public class LineMesh private constructor(
    private val width: Float,
    private val color: Int,
    private val name: String,
    private val material: SceneMaterial?,
) {
    /** Convenience constructor using a solid vertex [color] ([Color.WHITE] by default). */
    public constructor(width: Float, color: Int = Color.WHITE, name: String = "line_mesh") : this(width, color, name, null)

    /** Convenience constructor using an explicit [material]. */
    public constructor(material: SceneMaterial, width: Float, name: String = "line_mesh") : this(width, Color.WHITE, name, material)

    init {
        require(width.isFinite() && width > 0f)
    }

    data class Geometry(
        val positions: FloatArray,
        val normals: FloatArray,
        val uvs: FloatArray,
        val colors: IntArray,
        val indices: IntArray,
        val pointCount: Int,
    )

    private var scene: Scene? = null
    private var path: List<Vector3> = emptyList()
    private var geometry: Geometry? = null
    private var triangleMesh: TriangleMesh? = null
    private var sceneMesh: SceneMesh? = null
    private var sceneObject: SceneObject? = null
    private var allocatedPointCount = 0
    private var visible = true
    private var position = Vector3(0f)
    private var destroyed = false

    /**
     * Attaches the line to a [scene]; the runtime mesh and scene object are
     * created by [update].
     *
     * Must be called before the first successful [update]. Calling it again
     * throws. A destroyed mesh cannot be reused.
     */
    public fun create(scene: Scene) {
        // Destruction is checked first so that a destroyed mesh fails here, even though destroy()
        // clears the scene.
        check(!destroyed)
        check(this.scene == null) { "create() already called" }
        this.scene = scene
    }

    /**
     * Replaces the line path.
     *
     * Finite points are copied and geometry is built on the next [update].
     * Path mutation after destruction throws; NaN or infinite values throw.
     */
    public fun setPath(points: List<Vector3>) {
        check(!destroyed)
        require(points.all { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() })
        path = points.toList()
        if (path.size < 2) {
            // update() returns early for short paths, so the old strip would otherwise stay
            // visible.
            sceneObject?.setIsVisible(false)
        }
    }

    /** Clears the path, hides the mesh, and retains the scene object. */
    public fun clearPath() {
        path = emptyList()
        sceneObject?.setIsVisible(false)
    }

    /**
     * Rebuilds the billboarded triangles from the current path.
     *
     * Requires a prior [create] and a path of at least two points; otherwise
     * this is a no-op. After destruction it is also a no-op.
     */
    public fun update() {
        val currentScene = scene ?: return
        if (destroyed || path.size < 2) return
        // The index, UV and color buffers depend only on the point count. While it is unchanged,
        // only positions and normals are re-uploaded.
        val reallocate = triangleMesh == null || allocatedPointCount != path.size
        val viewerPosition = currentScene.getViewerPose().t
        // Points are relative to the object's position, so the viewer is shifted into that frame
        // before billboarding.
        val nextGeometry =
            buildGeometry(
                points = path,
                camera = viewerPosition - position,
                width = width,
                reusable = geometry,
            )
        // Kept so the next build can reuse its arrays.
        geometry = nextGeometry

        if (reallocate) {
            triangleMesh?.destroy()
            val newMaterial =
                material
                    ?: SceneMaterial(SceneTexture(Color.valueOf(color)))
            triangleMesh =
                TriangleMesh(
                    nextGeometry.pointCount * 2,
                    nextGeometry.indices.size,
                    intArrayOf(0, nextGeometry.indices.size),
                    arrayOf(newMaterial),
                )
            allocatedPointCount = nextGeometry.pointCount
        }

        triangleMesh?.let { mesh ->
            mesh.updateGeometry(
                0,
                nextGeometry.positions,
                nextGeometry.normals,
                if (reallocate) nextGeometry.uvs else null,
                if (reallocate) nextGeometry.colors else null,
            )
            if (reallocate) {
                mesh.updatePrimitives(0, nextGeometry.indices)
            }
            val currentMesh = sceneMesh
            // The scene mesh and object are created only once. Later updates refresh the existing
            // mesh.
            if (currentMesh == null) {
                sceneMesh = SceneMesh.fromTriangleMesh(mesh, false)
                sceneObject =
                    SceneObject(currentScene, sceneMesh!!, name, null).also {
                        it.setPosition(position)
                    }
            } else {
                currentMesh.updateWithTriangleMesh(mesh, false)
            }
            sceneObject?.setIsVisible(visible)
        }
    }

    /** Shows or hides the scene object. Visibility is reapplied by [update]. */
    public fun setVisible(visible: Boolean) {
        this.visible = visible
        // A mesh with fewer than two points is never shown, even when visible is true.
        sceneObject?.setIsVisible(visible && path.size >= 2)
    }

    /**
     * Sets the mesh object's position.
     *
     * Rejects NaN or infinite components. The position is retained even if
     * the scene object is created later.
     */
    public fun setPosition(position: Vector3) {
        require(position.x.isFinite() && position.y.isFinite() && position.z.isFinite())
        this.position = position
        sceneObject?.setPosition(position)
    }

    /**
     * Destroys the scene object, runtime meshes, and retained path data.
     *
     * Repeated destruction is idempotent. [create] and [setPath] throw
     * afterwards; [update] becomes a no-op.
     */
    public fun destroy() {
        if (destroyed) return
        destroyed = true
        // Resources are released in reverse order of creation: the object before the meshes it
        // draws.
        sceneObject?.destroy()
        sceneObject = null
        sceneMesh?.destroy()
        sceneMesh = null
        triangleMesh?.destroy()
        triangleMesh = null
        geometry = null
        scene = null
        path = emptyList()
    }

    companion object {
        private const val EPSILON = 1.0e-5f
        private const val PARALLEL_EPSILON = 1.0e-3f

        internal fun buildGeometry(
            points: List<Vector3>,
            camera: Vector3,
            width: Float,
            reusable: Geometry? = null,
        ): Geometry {
            require(points.size >= 2)
            require(width.isFinite() && width > 0f)
            require(camera.x.isFinite() && camera.y.isFinite() && camera.z.isFinite())
            require(points.all { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() })

            // Two vertices of three floats per point, e.g. 4 points give 24 floats.
            val floatCount = points.size * 6
            // Arrays from the previous build are reused and overwritten in place when their size
            // still matches.
            val positions =
                reusable
                    ?.positions
                    ?.takeIf { it.size == floatCount }
                    ?: FloatArray(floatCount)
            val normals =
                reusable
                    ?.normals
                    ?.takeIf { it.size == floatCount }
                    ?: FloatArray(floatCount) { if (it % 3 == 2) 1f else 0f }
            var previousRight: Vector3? = null

            for (i in points.indices) {
                // End points use a one-sided difference. Repeated points give a zero tangent,
                // which becomes Vector3.Right.
                val previous = points[if (i == 0) 0 else i - 1]
                val next = points[if (i == points.lastIndex) i else i + 1]
                val tangent =
                    normalized(
                        next - previous,
                        Vector3.Right,
                    )
                val viewDirection =
                    normalized(
                        points[i] - camera,
                        Vector3.Forward,
                    )
                // The cross product is perpendicular to both the view ray and the tangent, so the
                // strip is widened across the screen. Its length is the sine of the angle between
                // them; below 1e-3 (about 0.06 degrees) the viewer is looking along the line.
                val facing = viewDirection.cross(tangent)
                val billboardedRight =
                    if (facing.length() < PARALLEL_EPSILON) {
                        // Crossing with Up fails for a nearly vertical tangent, so Right is used
                        // once |tangent.y| reaches 0.9.
                        val fallback =
                            if (abs(tangent.y) < 0.9f) {
                                Vector3.Up
                            } else {
                                Vector3.Right
                            }
                        tangent.cross(fallback)
                    } else {
                        facing
                    }
                val right = normalized(billboardedRight, Vector3.Up)
                // Flipping the side vector whenever it points against the previous point's keeps
                // left and right vertices on consistent sides, so the strip does not twist into a
                // bow tie.
                val alignedRight =
                    previousRight?.let {
                        if (dot(right, it) < 0f) {
                            -right
                        } else {
                            right
                        }
                    } ?: right
                previousRight = alignedRight
                val normal = normalized(tangent.cross(alignedRight), Vector3.Up)
                val offset =
                    0.5f * width
                val offsetVector = alignedRight * offset
                val leftVertex = points[i] - offsetVector
                val rightVertex = points[i] + offsetVector

                val outputIndex = i * 6
                positions[outputIndex + 0] = leftVertex.x
                positions[outputIndex + 1] = leftVertex.y
                positions[outputIndex + 2] = leftVertex.z
                positions[outputIndex + 3] = rightVertex.x
                positions[outputIndex + 4] = rightVertex.y
                positions[outputIndex + 5] = rightVertex.z
                normals[outputIndex + 0] = normal.x
                normals[outputIndex + 1] = normal.y
                normals[outputIndex + 2] = normal.z
                normals[outputIndex + 3] = normal.x
                normals[outputIndex + 4] = normal.y
                normals[outputIndex + 5] = normal.z
            }

            val indices =
                reusable
                    ?.indices
                    ?.takeIf { it.size == (points.size - 1) * 6 }
                    ?: IntArray((points.size - 1) * 6)
            // Segment s joins vertices 2s (left), 2s+1 (right), 2s+2 and 2s+3. For example, s = 1
            // gives 2,4,3 and 3,4,5. The largest index is 2n-1.
            for (segment in 0 until points.lastIndex) {
                val base = segment * 2
                val output = segment * 6
                indices[output] = base
                indices[output + 1] = base + 2
                indices[output + 2] = base + 1
                indices[output + 3] = base + 1
                indices[output + 4] = base + 2
                indices[output + 5] = base + 3
            }
            // These checks reject output that would break the runtime mesh. Indices must stay
            // below the 2n vertex count.
            check(positions.all { it.isFinite() })
            check(normals.all { it.isFinite() })
            check(indices.all { it in 0 until points.size * 2 })
            val uvs =
                reusable
                    ?.uvs
                    ?.takeIf { it.size == points.size * 4 }
                    ?: FloatArray(points.size * 4)
            val colors =
                reusable
                    ?.colors
                    ?.takeIf { it.size == points.size * 2 }
                    ?: IntArray(points.size * 2)
            // UVs and colors depend only on the point count, so they are rebuilt only when it
            // changes.
            if (reusable == null || reusable.pointCount != points.size) {
            for (vertex in 0 until points.size * 2) {
                val index = vertex * 2
                uvs[index] = (vertex % 2).toFloat()
                // u is 0 on the left and 1 on the right; v runs from 0 to 1 along the path. With 3
                // points, vertices 2 and 3 get v = 0.5.
                uvs[index + 1] = (vertex / 2).toFloat() / points.lastIndex
                colors[vertex] = Color.WHITE
                }
            }
            return Geometry(positions, normals, uvs, colors, indices, points.size)
        }

        private fun normalized(
            vector: Vector3,
            fallback: Vector3,
        ): Vector3 {
            val length = vector.length()
            // Non-finite or near-zero lengths return the fallback instead of dividing by almost
            // zero.
            if (!length.isFinite() || length < EPSILON) return fallback
            val inverse = 1f / length
            return Vector3(vector.x * inverse, vector.y * inverse, vector.z * inverse)
        }

        private fun dot(
            a: Vector3,
            b: Vector3,
        ): Float = a.x * b.x + a.y * b.y + a.z * b.z
    }
}
