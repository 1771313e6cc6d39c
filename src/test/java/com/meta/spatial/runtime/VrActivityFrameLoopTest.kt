package com.meta.spatial.runtime

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import com.meta.spatial.core.SpatialFeature
import engine.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * A VrActivity run through its lifecycle by Robolectric reaches onSceneReady and then onSceneTick
 * on later frames, through its real frame loop (FramePhaseController on Choreographer frames) and
 * the engine stand-in in stubs/engine. A plain Application keeps the app's own start-up out of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VrActivityFrameLoopTest {

  /** Notes each lifecycle step that reaches it. */
  class LifecycleFeature : SpatialFeature {
    val steps = mutableListOf<String>()

    override fun onStopActivity() {
      steps.add("stop")
    }

    override fun onDestroy() {
      steps.add("destroy")
    }
  }

  /** Counts Choreographer frames and notes the frame of each callback. */
  class CountingVrActivity : VrActivity() {
    val feature = LifecycleFeature()
    var frames = 0
    var sceneReadyFrames = mutableListOf<Int>()
    var tickFrames = mutableListOf<Int>()

    override fun doFrame(frameTimeNanos: Long) {
      frames++
      super.doFrame(frameTimeNanos)
    }

    override fun onSceneReady() {
      super.onSceneReady()
      sceneReadyFrames.add(frames)
    }

    override fun onSceneTick() {
      super.onSceneTick()
      tickFrames.add(frames)
    }

    override fun registerFeatures(): List<SpatialFeature> = listOf(feature)
  }

  @Before
  fun setUp() {
    Engine.reset()
    // The frame loop asks for a frame on every frame, so Choreographer frames run only as the
    // clock is advanced, one frame for each advance; otherwise idling the main looper would never
    // end.
    ShadowChoreographer.setPaused(true)
  }

  @Test
  fun sceneReadyThenTicksOnLaterFrames() {
    val controller = Robolectric.buildActivity(CountingVrActivity::class.java).setup()
    val activity = controller.get()

    repeat(FRAMES) { shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) }

    assertNotEquals(0L, Engine.appHandle)
    assertEquals(1, activity.sceneReadyFrames.size)
    val readyFrame = activity.sceneReadyFrames.single()
    assertTrue("ready on a frame, got $readyFrame", readyFrame >= 1)
    val laterTicks = activity.tickFrames.filter { it > readyFrame }
    assertTrue("ticks after the ready frame: ${activity.tickFrames}", laterTicks.size >= FRAMES - 1)
    // One tick per frame: the stand-in's runtime is not the phase-synced one, so the loop stays
    // open and every Choreographer frame ticks.
    assertEquals((readyFrame..activity.frames).toList(), activity.tickFrames)

    controller.pause().stop().destroy()
  }

  @Test
  fun featuresStopAndAreDestroyedOnceWhenTheActivityFinishes() {
    val controller = Robolectric.buildActivity(CountingVrActivity::class.java).setup()
    controller.get().finish()
    controller.pause().stop().destroy()
    assertEquals(listOf("stop", "destroy"), controller.get().feature.steps)
  }

  @Test
  fun featuresOfARuntimeDelegateStopAndAreDestroyedOnceWhenItsActivityFinishes() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val feature = LifecycleFeature()
    val delegate =
        SpatialRuntimeDelegate(
            activity,
            object : SpatialRuntimeDelegate.Host {
              override fun registerFeatures(): List<SpatialFeature> = listOf(feature)
            })
    delegate.onHostPreCreate(null)
    delegate.onHostCreate(null)
    delegate.onHostStart()
    delegate.onHostResume()
    activity.finish()
    delegate.onHostPause()
    delegate.onHostStop()
    delegate.onHostDestroy()
    assertEquals(listOf("stop", "destroy"), feature.steps)
  }

  @Test
  fun keysOfOtherDevicesReachTheActivity() {
    val controller = Robolectric.buildActivity(CountingVrActivity::class.java).setup()
    // The activity's own key handling takes the back key: it tracks it for the key's release.
    val taken = controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    controller.pause().stop().destroy()
    assertTrue(taken)
  }

  private companion object {
    const val FRAMES = 20
  }
}
