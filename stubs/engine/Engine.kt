// Stands in for the state of the native engine (libMetaSpatialSDK: renderer and XR runtime) behind
// the Shadow* classes of this package: the app handle, unique non-zero handles for the textures,
// materials, meshes and scene objects it is asked to create, each scene object's pose, scale and
// visibility, the view origin and the viewer's head pose relative to it, the reference space, the
// room's floor entity and the display frame grid.
package engine

import android.os.SystemClock
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object Engine {

    /** A scene object as the renderer holds it. */
    class SceneObjectRecord(val name: String, val entityId: Long, @Volatile var mesh: Long) {
        @Volatile var position: Vector3 = Vector3(0f, 0f, 0f)
        @Volatile var rotation: Quaternion = Quaternion(1f, 0f, 0f, 0f)
        @Volatile var scale: Vector3 = Vector3(1f, 1f, 1f)
        @Volatile var visible: Boolean = true
    }

    /** A mesh: the materials it is drawn with and the box around its geometry. */
    class MeshRecord(val materials: LongArray, val min: Vector3, val max: Vector3)

    /** The display rate of the frame grid. */
    const val DISPLAY_HZ = 90f

    /** Standing at the origin of the LOCAL_FLOOR space, eyes 1.6 m up, looking along +Z. */
    val DEFAULT_HEAD_POSE: Pose get() = Pose(Vector3(0f, 1.6f, 0f), Quaternion(1f, 0f, 0f, 0f))

    private val nextHandle = AtomicLong(1)

    /** The app handle nativeInit gave, 0 before it. */
    @Volatile var appHandle: Long = 0L
        private set

    /** Where the viewer's head is in the tracking space, relative to the view origin. */
    @Volatile var headPose: Pose = DEFAULT_HEAD_POSE

    /** Where the tracking space stands in the world (setViewOrigin): a point, turned about Y. */
    @Volatile var viewOrigin: Pose = Pose()

    /** The head in the world, what getViewerPose returns: the head pose placed at the view origin. */
    fun viewerPose(): Pose = viewOrigin * headPose

    /** The room's floor: ROOM_HALF_SIZE_M either way from the LOCAL_FLOOR origin along x and z. */
    const val ROOM_HALF_SIZE_M = 5f

    /** The room's floor entity (see ShadowScene), once the teleport arc has been asked for. */
    @Volatile var floor: Entity? = null

    /** The value of the last ReferenceSpace set, 0 before any. */
    @Volatile var referenceSpace: Int = 0

    val meshes: MutableMap<Long, MeshRecord> = ConcurrentHashMap()
    val sceneObjects: MutableMap<Long, SceneObjectRecord> = ConcurrentHashMap()

    /** A handle never given out before. */
    fun newHandle(): Long = nextHandle.getAndIncrement()

    fun init(): Long {
        appHandle = newHandle()
        return appHandle
    }

    /** The app shut the engine down. */
    fun destroy() {
        appHandle = 0L
    }

    /** [start of the current display frame, start of the next one], on the clock the app reads. */
    fun frameTiming(): LongArray {
        val periodNs = (1_000_000_000.0 / DISPLAY_HZ).toLong()
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val startNs = nowNs - nowNs % periodNs
        return longArrayOf(startNs, startNs + periodNs)
    }

    /** Forgets everything, as a new process would. */
    fun reset() {
        appHandle = 0L
        headPose = DEFAULT_HEAD_POSE
        viewOrigin = Pose()
        floor = null
        referenceSpace = 0
        meshes.clear()
        sceneObjects.clear()
    }
}
