// Stands in for the natives of com.meta.spatial.runtime.SceneMaterial and its companion
// (libMetaSpatialSDK) that a launch reaches: each material made gives a unique non-zero handle.
package engine

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.meta.spatial.runtime.SceneMaterial", isInAndroidSdk = false)
class ShadowSceneMaterial {

    @Implementation
    fun nativeCreateMaterial(texture: Long, mode: Int, shader: String): Long = material()
}

@Implements(className = "com.meta.spatial.runtime.SceneMaterial\$Companion", isInAndroidSdk = false)
class ShadowSceneMaterialCompanion {

    @Implementation
    fun nativeCreateCustomMaterial(
        shader: String,
        names: Array<String>,
        attrs: IntArray,
        vertexLayout: Int,
        alphaMode: Int,
    ): Long = material()
}

private fun material(): Long = Engine.newHandle()
