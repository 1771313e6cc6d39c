/*
 * Tests each interaction system on its own, with the frames driven by hand. setUp clears Engine
 * state and installs a fresh entity context with the toolkit components and every component
 * IsdkSystems registers. It also ties a Scene to the system manager. Each test registers only the
 * systems it needs and calls execute() itself, so a frame happens only where the test asks for
 * one. Scene objects that load late are simulated by completing the future from
 * replaceOrReuseSceneObjectFuture between two execute() calls, and tearDown clears EntityContext
 * so no test sees another's entities.
 */
package com.meta.spatial.isdk

import android.app.Activity
import android.app.Application
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TestEntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The interaction systems, each run on its own against a data model and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class IsdkSystemsTest {
  private lateinit var sm: SystemManager
  private lateinit var scene: Scene

  @Before
  fun setUp() {
    // Clears the scene objects and handles left by earlier tests, so the visible-object check at
    // the end of the cursor test sees only objects made in that test.
    Engine.reset()
    val context =
        TestEntityContext(Transform, TransformParent, Scale, Panel, Followable, Controller, AvatarAttachment)
    sm = context.systemManager
    // The ISDK components, such as IsdkPanelDimensions and IsdkGrabbable, must be registered
    // before any Entity.create call that uses them.
    IsdkSystems(RuntimeEnvironment.getApplication()).componentsToRegister().forEach {
      context.componentManager.registerComponent(it.companion)
    }
    scene = Scene(SpatialInterface())
    // Panel scene objects are later built with this same scene.
    sm.associateScene(scene)
  }

  @After
  fun tearDown() {
    // Undoes the data model, component manager and system manager getters that TestEntityContext
    // installed.
    EntityContext.clear()
  }

  @Test
  fun aPanelWhoseSceneObjectIsStillLoadingGetsItsInteractionComponentsOnceLoaded() {
    val sceneObjects = SceneObjectSystem()
    val creation = IsdkComponentCreationSystem()
    sm.registerSystem(sceneObjects)
    sm.registerSystem(creation)
    val panel = Entity.create(Panel())
    // The future is left incomplete here, so the first execute() sees a panel that has no scene
    // object yet.
    val loading = sceneObjects.replaceOrReuseSceneObjectFuture(panel)
    creation.execute()

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    loading.complete(
        PanelSceneObject(scene, activity, panel, android.R.layout.simple_list_item_1, PanelConfigOptions()))
    creation.execute()
    // tryGetComponent gives null if the creation system never added the component, so a missed
    // late load shows up as an expected-versus-null failure.
    assertEquals(Vector2(1f, 1f), panel.tryGetComponent<IsdkPanelDimensions>()?.dimensions)
  }

  @Test
  fun aPanelWhoseSceneObjectIsStillLoadingIsHandedToTheInteractionEngineOnceLoaded() {
    val sceneObjects = SceneObjectSystem()
    val isdk = IsdkSystem()
    sm.registerSystem(sceneObjects)
    sm.registerSystem(isdk)
    // The panel is 2 m ahead along +Z at eye height and already carries IsdkPanelDimensions, so no
    // creation system is needed.
    val panel =
        Entity.create(Transform(Pose(Vector3(0f, 1.6f, 2f))), Panel(), IsdkPanelDimensions(Vector2(1f, 1f)))
    val loading = sceneObjects.replaceOrReuseSceneObjectFuture(panel)
    val hovered = mutableListOf<Entity?>()
    // Only Hover events are recorded, and only the entity each one hit.
    isdk.registerObserver { if (it.type == PointerEventType.Hover.id) hovered.add(it.hitInfo.entity) }
    isdk.execute()

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    loading.complete(
        PanelSceneObject(scene, activity, panel, android.R.layout.simple_list_item_1, PanelConfigOptions()))
    // A controller at eye height aims along +Z at the panel's centre.
    Entity.create(Transform(Pose(Vector3(0f, 1.6f, 0f))), Controller(isActive = true))
    // The controller at (0, 1.6, 0) facing +Z meets the panel centre at (0, 1.6, 2). The panel
    // should be hit once on this second run, after its scene object has loaded.
    isdk.execute()
    assertEquals(listOf(panel), hovered)
  }

  @Test
  fun followingComesBackOnReleaseWhenTheGrabbableChangedTwiceDuringTheGrab() {
    val follow = IsdkGrabbableFollowableSystem()
    sm.registerSystem(follow)
    val viewer = Entity.create(Transform(Pose(Vector3(0f, 1.6f, 0f))))
    val panel =
        Entity.create(
            Transform(Pose(Vector3(0f, 1.6f, 2f))),
            Followable(target = viewer),
            IsdkGrabbable(grabState = IsdkGrabState.Grabbed))
    follow.execute()
    assertFalse(panel.getComponent<Followable>().active)

    // apply changes the fetched component in place, and setComponent then writes it back. This is
    // a change to the grabbable that leaves it grabbed.
    panel.setComponent(panel.getComponent<IsdkGrabbable>().apply { responsiveness = 0.3f })
    follow.execute()
    panel.setComponent(panel.getComponent<IsdkGrabbable>().apply { grabState = IsdkGrabState.NotGrabbed })
    // On release, Followable must come back active rather than stay at the false value it held
    // during the grab.
    follow.execute()
    assertTrue(panel.getComponent<Followable>().active)
  }

  @Test
  fun pointerEventsThatArriveWhileInputIsDisabledAreNotDrawnOnReEnabling() {
    val isdk = IsdkSystem()
    val cursor = IsdkDefaultCursorSystem(RuntimeEnvironment.getApplication(), isdk)
    sm.registerSystem(cursor)
    val controller = Entity.create(Transform(Pose(Vector3(0f, 1.6f, 0f))), Controller(isActive = true))
    val hit = HitInfo(null, 0L, 0, 0, 2f, Vector3(0f, 1.6f, 2f), Vector3(0f, 0f, -1f), Vector2(0.5f, 0.5f))
    // Shifts 4 left by the enum's ordinal, so this value follows the order of
    // InteractionEventSourceBehavior's entries.
    val farField = 4 shl InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal

    // Input is turned off before the event, so the event arrives while disabled.
    cursor.enableInput(false)
    // The event is fed to the observers directly: IsdkSystem itself is never registered, only the
    // cursor system.
    isdk.notifyObservers(PointerEvent(hit, PointerEventType.Move.id, controller, Vector2(0f, 0f), 0, farField, 1L))
    cursor.execute()
    // Re-enabled after the controller stopped pointing at anything: no laser or cursor.
    cursor.enableInput(true)
    cursor.execute()
    // Any laser or cursor objects the cursor system made must be hidden. The list is empty only if
    // no scene object is visible.
    assertEquals(listOf<String>(), Engine.sceneObjects.values.filter { it.visible }.map { it.name })
  }
}
