/*
 * Tests that LightSystem switches its renderer light off when the Light component is removed, and
 * back on when it is re-added. Robolectric shadows replace SceneLight's native calls: creation
 * takes a handle from a counter and marks it lit, setEnabled records the flag, and destroy drops
 * the handle. The lit map therefore always holds one entry per live light. lit is cleared before
 * each test, while handles keep counting across tests, so no handle repeats.
 */
package com.meta.spatial.toolkit

import android.app.Application
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.TestEntityContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** LightSystem's scene lights, against renderer lights that record whether they are lit. */
@RunWith(RobolectricTestRunner::class)
@Config(
    sdk = [35],
    application = Application::class,
    shadows = [LightSystemTest.ShadowSceneLight::class, LightSystemTest.ShadowSceneLightCompanion::class],
)
class LightSystemTest {
  /**
   * The class is named by string and marked as outside the Android SDK, so Robolectric shadows the
   * library class by name.
   */
  @Implements(className = "com.meta.spatial.runtime.SceneLight", isInAndroidSdk = false)
  class ShadowSceneLight {
    @Implementation
    fun nativeSetEnabled(handle: Long, enabled: Boolean) {
      lit[handle] = enabled
    }

    @Implementation
    fun nativeDestroy(handle: Long) {
      lit.remove(handle)
    }
  }

  /**
   * nativeCreate lives on SceneLight's companion object, which is a separate class and needs its
   * own shadow.
   */
  @Implements(className = "com.meta.spatial.runtime.SceneLight\$Companion", isInAndroidSdk = false)
  class ShadowSceneLightCompanion {
    @Implementation
    fun nativeCreate(type: Int): Long = nextHandle.getAndIncrement().also { lit[it] = true }
  }

  companion object {
    /** Each renderer light alive, by handle, and whether it is lit. */
    val lit = ConcurrentHashMap<Long, Boolean>()
    private val nextHandle = AtomicLong(1)
  }

  private lateinit var dm: DataModel

  @Before
  fun setUp() {
    lit.clear()
    dm = TestEntityContext(Transform, TransformParent, Light, Visible).dataModel
  }

  @After
  fun tearDown() {
    EntityContext.clear()
  }

  @Test
  fun removingTheLightComponentSwitchesItsSceneLightOff() {
    val system = LightSystem()
    val entity = Entity.create(Transform(), Light())
    system.execute()
    // Exactly one light exists, and it is lit.
    assertEquals(listOf(true), lit.values.toList())

    entity.removeComponent<Light>()
    system.execute()
    // The entry is still there but false, so the light was switched off. Destroying it would have
    // emptied the map.
    assertEquals(listOf(false), lit.values.toList())

    entity.setComponent(Light())
    system.execute()
    // Again exactly one live light, and it is lit, so re-adding the component did not leave a
    // second light behind.
    assertEquals(listOf(true), lit.values.toList())
  }
}
