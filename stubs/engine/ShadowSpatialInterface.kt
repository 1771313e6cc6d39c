// Stands in for the natives of com.meta.spatial.core.SpatialInterface (libMetaSpatialSDK) that a
// launch reaches: nativeInit gives a non-zero app handle and nativeDestroy takes it back, the app's
// files folder is the base path, graphics are ready at once, frame timing follows a 90 Hz display grid, nativeTickControllers has the device
// stand-in write the controllers, and nativeTickTransformSystem hands each entity's world pose (its
// Transform through its TransformParent chain) and, when asked, its Scale to its scene objects.
package engine

import android.content.Context
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SpatialInterface::class, isInAndroidSdk = false)
class ShadowSpatialInterface {

    @Implementation
    fun nativeInit(
        context: Context,
        dmPtr: Long,
        apertures: Boolean,
        factorOfSuggestedRenderSize: Float,
        requiredOpenXRExtensions: Array<String>,
    ): Long = Engine.init()

    @Implementation
    fun nativeGetBasePath(appPtr: Long): String = RuntimeEnvironment.getApplication().filesDir.path

    @Implementation
    fun nativeIsGraphicsReady(appPtr: Long): Boolean = appPtr != 0L

    @Implementation
    fun nativeGetFrameTiming(appPtr: Long): LongArray = Engine.frameTiming()

    /** The device stand-in writes the controllers into their entities. */
    @Implementation
    fun nativeTickControllers(appPtr: Long, dmPtr: Long) = device.Device.tickControllers()

    @Implementation
    fun nativeDestroy(appPtr: Long) = Engine.destroy()

    @Implementation
    fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean) {
        val dataModel = EntityContext.getDataModel() ?: return
        for (record in Engine.sceneObjects.values) {
            if (record.entityId == 0L) continue
            val entity = Entity(dataModel, record.entityId)
            if (!entity.hasComponent<Transform>()) continue
            val pose = getAbsoluteTransform(entity)
            record.position = pose.t
            record.rotation = pose.q
            if (applyScale) {
                record.scale = entity.tryGetComponent<Scale>()?.scale ?: record.scale
            }
        }
    }
}
