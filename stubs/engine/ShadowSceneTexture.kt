// Stands in for the natives of com.meta.spatial.runtime.SceneTexture (libMetaSpatialSDK) that a
// launch reaches: each texture made gives a unique non-zero handle.
package engine

import android.graphics.Bitmap
import com.meta.spatial.runtime.SceneTexture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SceneTexture::class, isInAndroidSdk = false)
class ShadowSceneTexture {

    @Implementation
    fun nativeCreateFromBitmap(bitmap: Bitmap): Long = texture()

    @Implementation
    fun nativeCreateFromColor(argb: Int): Long = texture()

    private fun texture(): Long = Engine.newHandle()
}
