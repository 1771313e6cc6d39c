// Stands in for the natives of com.meta.spatial.runtime.Scene (libMetaSpatialSDK) that a launch
// reaches: the graphics runtime name, the viewer's head pose and the reference space.
package engine

import com.meta.spatial.core.Pose
import com.meta.spatial.runtime.Scene
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Scene::class, isInAndroidSdk = false)
class ShadowScene {

    @Implementation
    fun nativeGetRuntimeName(appInst: Long): Int = Engine.runtimeName

    @Implementation
    fun nativeGetViewerPose(appInst: Long): Pose {
        val head = Engine.headPose
        return Pose(head.t.copy(), head.q.copy())
    }

    @Implementation
    fun nativeSetReferenceSpace(appInst: Long, space: Int) {
        Engine.referenceSpace = space
    }
}
