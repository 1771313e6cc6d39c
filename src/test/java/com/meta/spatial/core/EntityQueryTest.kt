/*
 * Exercises the entity-component store through Entity and Query, using toolkit components
 * registered by TestEntityContext. It covers writing, reading, overwriting and removing
 * components, change tracking, and/or queries with filters and sorts, and deletion. It also checks
 * that components with a field of the same name keep it separate. setUp builds a fresh context for
 * each test and keeps its DataModel and SystemManager, and tearDown clears EntityContext. ids()
 * evaluates a query into a list in result order, so list assertions without a sort expect creation
 * order.
 */
package com.meta.spatial.core

import android.app.Application
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.GrabbableType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The entity-component rules, through Entity and Query, with the toolkit's components. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class EntityQueryTest {
  private lateinit var dm: DataModel
  private lateinit var sm: SystemManager

  @Before
  fun setUp() {
    // Only these seven component types are registered. Visible is not among them, which the
    // unregistered-class check below relies on.
    val context = TestEntityContext(Transform, Scale, Grabbable, Panel, Named, Mesh, Hittable)
    dm = context.dataModel
    sm = context.systemManager
  }

  @After
  fun tearDown() {
    EntityContext.clear()
  }

  private fun Query.ids(): List<Long> = eval().map { it.id }.toList()

  @Test
  fun componentsAreSetReadOverwrittenAndRemoved() {
    val e = Entity.create(Transform(Pose(Vector3(1f, 2f, 3f))), Scale(Vector3(2f)))

    assertTrue(e.hasComponent<Transform>())
    assertTrue(e.has<Scale>())
    assertFalse(e.hasComponent<Grabbable>())
    assertNull(e.tryGetComponent<Grabbable>())
    // getComponent throws when the component is absent, while tryGetComponent returns null.
    assertThrows(RuntimeException::class.java) { e.getComponent<Grabbable>() }
    assertEquals(Vector3(1f, 2f, 3f), e.getComponent<Transform>().transform.t)

    // Another handle on the same id sees the same data; a new write replaces the old one.
    e.setComponent(Grabbable(type = GrabbableType.PIVOT_Y, minHeight = 0.5f))
    // A second handle built from the DataModel and id writes Scale, and the write shows through e.
    Entity(dm, e.id).setComponent(Scale(Vector3(3f)))
    assertEquals(Vector3(3f), e.getComponent<Scale>().scale)
    val grabbable = e.getComponent<Grabbable>()
    // Fields not passed to Grabbable keep their defaults, so enabled is true.
    assertEquals(GrabbableType.PIVOT_Y, grabbable.type)
    assertEquals(0.5f, grabbable.minHeight)
    assertTrue(grabbable.enabled)

    // A change to a component read back is stored only by writing it.
    grabbable.enabled = false
    assertTrue(Entity(dm, e.id).getComponent<Grabbable>().enabled)

    e.removeComponent<Scale>()
    assertFalse(e.hasComponent<Scale>())
    assertNull(e.tryGetComponent<Scale>())
    // tryRemoveComponent reports absence with false, while removeComponent throws.
    assertFalse(e.tryRemoveComponent<Scale>())
    assertThrows(RuntimeException::class.java) { e.removeComponent<Scale>() }
    assertTrue(e.hasComponent<Transform>())
    // Queries match only the components an entity holds now, so Scale no longer matches after its
    // removal.
    assertEquals(listOf(e.id), Query.where { has(Grabbable.id) }.ids())
    assertTrue(Query.where { has(Scale.id) }.ids().isEmpty())

    // An unregistered component class is refused before anything is written.
    val other = Entity.create()
    assertThrows(RuntimeException::class.java) {
      other.setComponent(com.meta.spatial.toolkit.Visible())
    }
  }

  @Test
  fun changedMatchesOnceAfterEachWrite() {
    val a = Entity.create(Transform(), Scale())
    val b = Entity.create(Transform())
    val changedTransform = { Query.where { changed(Transform.id) }.ids() }

    // The first run reports every entity that has the component, the next ones only new writes.
    assertEquals(listOf(a.id, b.id), changedTransform())
    assertEquals(listOf<Long>(), changedTransform())
    assertEquals(listOf<Long>(), changedTransform())

    // A new write marks a again, and that is reported once.
    a.setComponent(Transform(Pose(Vector3(1f, 0f, 0f))))
    assertEquals(listOf(a.id), changedTransform())
    assertEquals(listOf<Long>(), changedTransform())

    // A write to another component, or a read, is not a change of Transform.
    a.setComponent(Scale(Vector3(2f)))
    a.getComponent<Transform>()
    assertEquals(listOf<Long>(), changedTransform())

    // markComponentChanged flags a change with no new data written.
    b.markComponentChanged<Transform>()
    assertEquals(listOf(b.id), changedTransform())
    assertEquals(listOf<Long>(), changedTransform())

    // changedSince compares with a version the caller kept, so it matches until that is renewed.
    val since = dm.lastUpdateVersion
    b.setComponent(Transform(Pose(Vector3(0f, 1f, 0f))))
    assertEquals(listOf(b.id), Query.where { changedSince(Transform.id, since) }.ids())
    assertEquals(listOf(b.id), Query.where { changedSince(Transform.id, since) }.ids())
    // The write advanced lastUpdateVersion, so a version read after it matches nothing.
    assertEquals(listOf<Long>(), Query.where { changedSince(Transform.id, dm.lastUpdateVersion) }.ids())
    // changed keeps its own position, independent of the changedSince calls, so it still reports
    // b's write once.
    assertEquals(listOf(b.id), changedTransform())
  }

  @Test
  fun andOrProgramsFiltersAndSorts() {
    val p5 = Entity.create(Panel(5), Transform(), Grabbable())
    val p9 = Entity.create(Panel(9), Transform())
    val p7 = Entity.create(Panel(7))
    val g = Entity.create(Transform(), Scale(), Grabbable(enabled = false))
    val n = Entity.create(Named("n"))
    // createGlobal makes the one non-local entity, which the isLocal filters below exclude.
    val global = Entity.createGlobal(Panel(9), Transform())

    assertEquals(
        listOf(p5.id, g.id), Query.where { has(Transform.id) and has(Grabbable.id) }.ids())
    // has() with several ids gives the same result as joining them with and.
    assertEquals(listOf(p5.id, g.id), Query.where { has(Transform.id, Grabbable.id) }.ids())
    assertEquals(
        setOf(p5.id, p9.id, p7.id, n.id, global.id),
        Query.where { has(Panel.id) or has(Named.id) }.ids().toSet())
    assertEquals(
        setOf(p5.id, p9.id, g.id, global.id),
        Query.where { has(Transform.id) and (has(Panel.id) or has(Scale.id)) }.ids().toSet())
    assertEquals(
        setOf(p5.id, p9.id, g.id, global.id),
        Query.where { has(Grabbable.id) or (has(Panel.id) and has(Transform.id)) }
            .ids()
            .toSet())

    // Filters keep the matched entities whose attribute holds a value, or which are local.
    val panels = { Query.where { has(Panel.id) } }
    assertEquals(
        setOf(p9.id, global.id),
        panels().filter { by(Panel.panelRegistrationIdData).isEqualTo(9) }.ids().toSet())
    assertEquals(
        listOf(p9.id), panels().filter { by(Panel.panelRegistrationIdData).isEqualTo(9) and isLocal() }.ids())
    assertEquals(
        setOf(p5.id, p7.id),
        panels()
            .filter {
              by(Panel.panelRegistrationIdData).isEqualTo(5) or
                  by(Panel.panelRegistrationIdData).isEqualTo(7)
            }
            .ids()
            .toSet())
    assertEquals(
        listOf(g.id),
        Query.where { has(Grabbable.id) }.filter { by(Grabbable.enabledData).isEqualTo(false) }.ids())
    assertEquals(
        listOf(n.id), Query.where { has(Named.id) }.filter { by(Named.nameData).isEqualTo("n") }.ids())
    assertTrue(Query.where { has(Named.id) }.filter { by(Named.nameData).isEqualTo("m") }.ids().isEmpty())

    // Sorts order by the attribute, not by creation.
    val local = { Query.where { has(Panel.id) }.filter { isLocal() } }
    assertEquals(
        listOf(p5.id, p7.id, p9.id),
        local().sort { by(Panel.panelRegistrationIdData).ascending() }.ids())
    assertEquals(
        listOf(p9.id, p7.id, p5.id),
        local().sort { by(Panel.panelRegistrationIdData).descending() }.ids())
  }

  @Test
  fun deletedEntitiesAreNotMatched() {
    // Records, at the moment delete is called, the entity's mark, whether its Transform is still
    // readable, and whether a Transform query still returns it.
    class DeleteWatcher : SystemBase() {
      val seen = mutableListOf<String>()

      override fun delete(entity: Entity) {
        val matched = Query.where { has(Transform.id) }.eval().any { it == entity }
        seen += "${entity.id} willBeDeleted=${entity.willBeDeleted()} " +
            "hasTransform=${entity.hasComponent<Transform>()} matched=$matched"
      }

      override fun execute() {}
    }
    val watcher = DeleteWatcher()
    sm.registerSystem(watcher)
    // Registered and sorted before any entity exists, so the watcher is in place when a is
    // destroyed.
    sm.sortSystems()

    val a = Entity.create(Transform(), Grabbable())
    val b = Entity.create(Transform())
    // This first run consumes the initial report for a and b, so a's next write is the only
    // pending change.
    Query.where { changed(Transform.id) }.eval().count()
    a.setComponent(Transform(Pose(Vector3(1f))))
    assertFalse(a.willBeDeleted())

    a.destroy()

    // Systems are told while the data is still there and the entity is marked, yet not matched.
    assertEquals(listOf("${a.id} willBeDeleted=true hasTransform=true matched=false"), watcher.seen)
    // After destroy returns, the data is gone, through this handle and through a new one.
    assertFalse(a.hasComponent<Transform>())
    assertFalse(Entity(dm, a.id).hasComponent<Grabbable>())
    assertEquals(listOf(b.id), Query.where { has(Transform.id) }.ids())
    assertTrue(Query.where { has(Grabbable.id) }.ids().isEmpty())
    // a's unconsumed Transform write is not reported once a is deleted.
    assertTrue(Query.where { changed(Transform.id) }.ids().isEmpty())
    assertEquals(listOf(b.id), Query.where { has(Transform.id) or has(Grabbable.id) }.ids())
  }

  @Test
  fun meshPanelAndHittableEachKeepTheirOwnHittable() {
    // Mesh, Panel and Hittable each carry a hittable value, given different values here.
    val e =
        Entity.create(
            Mesh(hittable = MeshCollision.NoCollision),
            Panel(0, MeshCollision.NoCollision),
            Hittable(MeshCollision.LineTest),
        )

    assertEquals(MeshCollision.NoCollision, e.getComponent<Mesh>().hittable)
    assertEquals(MeshCollision.LineTest, e.getComponent<Hittable>().hittable)
    // Removing Hittable leaves the Mesh and Panel values as they were.
    e.removeComponent<Hittable>()
    assertEquals(MeshCollision.NoCollision, e.getComponent<Mesh>().hittable)
    assertEquals(MeshCollision.NoCollision, e.getComponent<Panel>().hittable)
  }
}
