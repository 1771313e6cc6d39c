/*
 * Tests GrabbableFollowableSystem with the deprecated Grabbable component, hence the warning
 * suppression. A grab must switch Followable.active off. A release must restore it, even after the
 * Grabbable was replaced mid-grab with another grabbed value. Each test gets a fresh entity
 * context in setUp, which is cleared in tearDown.
 */
package com.meta.spatial.toolkit

import android.app.Application
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.TestEntityContext
import com.meta.spatial.core.Vector3
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Followable is switched off while its entity is grabbed and given back its state on release. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class GrabbableFollowableSystemTest {
  @Before
  fun setUp() {
    // The object is built only to install its context getters and register these components.
    TestEntityContext(Transform, TransformParent, Followable, Grabbable)
  }

  @After
  fun tearDown() {
    EntityContext.clear()
  }

  @Test
  fun releaseAfterAGrabThatChangedTwiceMakesFollowableActiveAgain() {
    val system = GrabbableFollowableSystem()
    val target = Entity.create(Transform(Pose()))
    val panel =
        Entity.create(
            Transform(Pose(Vector3(0f, 0f, 2f))),
            Followable(target = target, active = true),
            Grabbable(),
        )
    // The first run sees the panel ungrabbed and active.
    system.execute()

    panel.setComponent(Grabbable(isGrabbed = true))
    system.execute()
    assertFalse(panel.getComponent<Followable>().active)
    // The grab goes on while the Grabbable changes again.
    panel.setComponent(Grabbable(isGrabbed = true, minHeight = 0.5f))
    system.execute()
    panel.setComponent(Grabbable(isGrabbed = false, minHeight = 0.5f))
    // This run is the release, with the minHeight change carried over from the mid-grab update.
    system.execute()

    assertTrue(panel.getComponent<Followable>().active)
  }
}
