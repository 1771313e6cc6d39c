package com.meta.spatial.toolkit

import android.app.Application
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.TestEntityContext
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The meshes MeshManager keeps for entities, made by creators or attached directly. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class MeshManagerTest {
  private lateinit var manager: MeshManager

  @Before
  fun setUp() {
    TestEntityContext(Transform, Named, Visible, Mesh)
    // The creator map is keyed by the URI's string form. Only this URI has a creator.
    val creators = hashMapOf<String, (Entity) -> SceneMesh>("mesh://box" to { SceneMesh(Engine.newHandle()) })
    manager = MeshManager(Scene(SpatialInterface()), creators, SceneObjectSystem())
  }

  @After
  fun tearDown() {
    manager.destroy()
    EntityContext.clear()
  }

  @Test
  fun deletingAnEntitysMeshForgetsTheDestroyedMesh() {
    val entity = Entity.create(Transform())
    // A direct attach skips the creator map.
    manager.setMeshForEntityDirectly(entity, SceneMesh(Engine.newHandle()))

    manager.deleteMeshForEntity(entity)

    // toMap copies the entries so they can be compared with an empty map.
    assertEquals(emptyMap<Entity, SceneMesh>(), manager.otherMeshes_.toMap())
  }

  @Test
  fun aGfxMeshAfterACreatorMeshForgetsTheDestroyedCreatorMesh() {
    val entity = Entity.create(Transform())
    val box = Uri.parse("mesh://box")
    manager.setMeshForEntity(entity, box, box, "", 0)

    val gfx = Uri.parse("gfx://controller/left")
    // No creator is registered for this gfx URI. Setting it has to drop what was kept for the box
    // mesh.
    manager.setMeshForEntity(entity, gfx, gfx, "", 0)

    assertEquals(emptyMap<Entity, SceneMesh>(), manager.otherMeshes_.toMap())
  }
}
