// Stands in for the natives of com.meta.spatial.runtime.SceneMesh and its companion
// (libMetaSpatialSDK) that a launch reaches: each mesh made gives a unique non-zero handle, recorded
// in Engine with the materials it is drawn with and the box around its geometry.
package engine

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Vector3
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.meta.spatial.runtime.SceneMesh", isInAndroidSdk = false)
class ShadowSceneMesh {

    @Implementation
    fun nativeComputeCombinedBounds(handle: Long): Bound3D {
        val mesh = Engine.meshes[handle] ?: return Bound3D(Vector3(0f, 0f, 0f), Vector3(0f, 0f, 0f))
        return Bound3D(mesh.min.copy(), mesh.max.copy())
    }
}

@Implements(className = "com.meta.spatial.runtime.SceneMesh\$Companion", isInAndroidSdk = false)
class ShadowSceneMeshCompanion {

    /** A quad facing +Z, centred on the origin. */
    @Implementation
    fun nativeCreateSingleSidedQuad(width: Float, height: Float, material: Long): Long =
        mesh(
            longArrayOf(material),
            Vector3(-width / 2, -height / 2, 0f),
            Vector3(width / 2, height / 2, 0f),
        )

    @Implementation
    fun nativeCreateBox(
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        material: Long,
    ): Long = mesh(longArrayOf(material), Vector3(minX, minY, minZ), Vector3(maxX, maxY, maxZ))

    private fun mesh(materials: LongArray, min: Vector3, max: Vector3): Long {
        val handle = Engine.newHandle()
        Engine.meshes[handle] = Engine.MeshRecord(materials, min, max)
        return handle
    }
}
