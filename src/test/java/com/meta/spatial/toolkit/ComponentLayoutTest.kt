package com.meta.spatial.toolkit

import android.app.Application
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The toolkit components' layouts: each attribute keeps its own key on an entity. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ComponentLayoutTest {
  @Before
  fun setUp() {
    val dm = DataModel.create()
    val sm = SystemManager()
    val cm = ComponentManager()
    listOf(Mesh, Panel, Hittable).forEach { cm.registerComponent(it) }
    EntityContext.setGetDataModel { dm }
    EntityContext.setGetComponentManager { cm }
    EntityContext.setGetSystemManager { sm }
  }

  @After
  fun tearDown() {
    EntityContext.clear()
  }

  @Test
  fun meshPanelAndHittableEachKeepTheirOwnHittable() {
    val e =
        Entity.create(
            Mesh(hittable = MeshCollision.NoCollision),
            Panel(0, MeshCollision.NoCollision),
            Hittable(MeshCollision.LineTest),
        )

    assertEquals(MeshCollision.NoCollision, e.getComponent<Mesh>().hittable)
    assertEquals(MeshCollision.LineTest, e.getComponent<Hittable>().hittable)
    e.removeComponent<Hittable>()
    assertEquals(MeshCollision.NoCollision, e.getComponent<Mesh>().hittable)
    assertEquals(MeshCollision.NoCollision, e.getComponent<Panel>().hittable)
  }
}
