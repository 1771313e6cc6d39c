// Stands in for the natives of com.meta.spatial.runtime.SceneObject (libMetaSpatialSDK) that a
// launch reaches: creating a scene object gives a unique non-zero handle, and its mesh, position,
// rotation, scale and visibility are recorded per handle in Engine.
package engine

import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SceneObject::class, isInAndroidSdk = false)
class ShadowSceneObject {

    /**
     * This stub draws nothing. It only keeps the name, entity id and mesh under a new handle from
     * Engine, where the setters below and the transform tick read and write them. The runtime's
     * native, by contrast, puts the object into the rendered scene.
     */
    @Implementation
    fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long {
        val handle = Engine.newHandle()
        Engine.sceneObjects[handle] = Engine.SceneObjectRecord(name, entId, mesh)
        return handle
    }

    @Implementation
    fun nativeSetMesh(scene: Long, handle: Long, mesh: Long) {
        Engine.sceneObjects[handle]?.mesh = mesh
    }

    @Implementation
    fun nativeDestroy(scene: Long, sceneObject: Long) {
        Engine.sceneObjects.remove(sceneObject)
    }

    @Implementation
    fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray {
        val mesh = Engine.sceneObjects[sceneObject]?.mesh ?: return LongArray(0)
        return Engine.meshes[mesh]?.materials?.copyOf() ?: LongArray(0)
    }

    @Implementation
    fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float) {
        Engine.sceneObjects[sceneObject]?.position = Vector3(x, y, z)
    }

    @Implementation
    fun nativeSetRotationQuat(sceneObject: Long, x: Float, y: Float, z: Float, w: Float) {
        Engine.sceneObjects[sceneObject]?.rotation = Quaternion(w, x, y, z)
    }

    @Implementation
    fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float) {
        Engine.sceneObjects[sceneObject]?.scale = Vector3(x, y, z)
    }

    @Implementation
    fun nativeSetVisible(sceneObject: Long, isVisible: Boolean) {
        Engine.sceneObjects[sceneObject]?.visible = isVisible
    }
}
