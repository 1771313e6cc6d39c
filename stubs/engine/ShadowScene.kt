// Stands in for the natives of com.meta.spatial.runtime.Scene (libMetaSpatialSDK) that a launch
// reaches: the graphics runtime name, the viewer's head pose (placed at the view origin), the view
// origin, the reference space, and the teleport arc's intersection with the floor of the
// LOCAL_FLOOR space. The floor is the device's room: standing for the runtime's scene understanding
// of it, the first arc asked for creates one local entity for the floor plane (Transform at y = 0,
// SupportsLocomotion), and a hit on the floor (y = 0, normal +Y, within the room) reports that entity.
package engine

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.ReferenceSpace
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.math.abs

@Implements(value = Scene::class, isInAndroidSdk = false)
class ShadowScene {

    /** The graphics runtime, as GraphicsRuntimeName's value: 0 is not the phase-synced one. */
    @Implementation
    fun nativeGetRuntimeName(appInst: Long): Int = 0

    @Implementation
    fun nativeGetViewerPose(appInst: Long): Pose = Engine.viewerPose()

    @Implementation
    fun nativeSetViewOrigin(appInst: Long, px: Float, py: Float, pz: Float, degRotation: Float) {
        Engine.viewOrigin = Pose(Vector3(px, py, pz), Quaternion(0f, degRotation, 0f))
    }

    @Implementation
    fun nativeSetReferenceSpace(appInst: Long, space: Int) {
        Engine.referenceSpace = space
    }

    /**
     * The arc from (fx, fy, fz) with velocity (dx, dy, dz) under gravity (gx, gy, gz), walked in
     * [steps] straight pieces over [duration] seconds, against the floor of the LOCAL_FLOOR space
     * (the plane y = 0 within the room): where it first goes below the floor, or null.
     */
    @Implementation
    fun nativeRayArcIntersect(
        appInst: Long,
        dmInst: Long,
        fx: Float,
        fy: Float,
        fz: Float,
        dx: Float,
        dy: Float,
        dz: Float,
        gx: Float,
        gy: Float,
        gz: Float,
        steps: Int,
        duration: Float,
        aarrggbb: Int,
    ): HitInfo? {
        if (Engine.referenceSpace != ReferenceSpace.LOCAL_FLOOR.space) return null
        val floor = floorEntity() ?: return null
        val floorY = 0f
        val from = Vector3(fx, fy, fz)
        val velocity = Vector3(dx, dy, dz)
        val gravity = Vector3(gx, gy, gz)
        fun at(t: Float): Vector3 = from + velocity * t + gravity * (0.5f * t * t)
        var previous = from
        var travelled = 0f
        for (i in 1..steps) {
            val next = at(duration * i / steps)
            if (previous.y >= floorY && next.y < floorY) {
                val f = (previous.y - floorY) / (previous.y - next.y)
                val point = previous + (next - previous) * f
                // Past the room's edge the arc falls on no floor.
                if (maxOf(abs(point.x), abs(point.z)) > Engine.ROOM_HALF_SIZE_M) return null
                return HitInfo(
                    floor, 0L, 0, 0, travelled + (next - previous).length() * f,
                    Vector3(point.x, floorY, point.z), Vector3(0f, 1f, 0f), Vector2(0f, 0f),
                )
            }
            travelled += (next - previous).length()
            previous = next
        }
        return null
    }

    /** The room's floor entity in the app's data model, created the first time. */
    private fun floorEntity(): Entity? {
        val dataModel = EntityContext.getDataModel() ?: return null
        Engine.floor?.takeIf { it.dataModel === dataModel }?.let { return it }
        return Entity.create(listOf(Transform(), SupportsLocomotion())).also { Engine.floor = it }
    }
}
