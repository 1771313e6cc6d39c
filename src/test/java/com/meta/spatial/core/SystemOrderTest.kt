package com.meta.spatial.core

import android.app.Application
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.AvatarSystem
import com.meta.spatial.toolkit.MeshCreationSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.TickTransformSystem
import engine.Engine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The order SystemManager runs systems in, from their dependencies and groups. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class SystemOrderTest {
  /** Appends its name to [log] when it runs; runs after [after] and before [before]. */
  abstract class Logged(
      private val log: MutableList<String>,
      private val after: List<kotlin.reflect.KClass<out SystemBase>> = listOf(),
      private val before: List<kotlin.reflect.KClass<out SystemBase>> = listOf(),
  ) : SystemBase() {
    override fun getDependencies(): SystemDependencies =
        SystemDependencies(
            after.map { SystemDependencyConfig(it) }.toMutableSet(),
            before.map { SystemDependencyConfig(it) }.toMutableSet(),
        )

    override fun execute() {
      log += this::class.simpleName!!
    }
  }

  class A(log: MutableList<String>) : Logged(log)

  class B(log: MutableList<String>) : Logged(log, after = listOf(A::class))

  class C(log: MutableList<String>) : Logged(log, before = listOf(A::class))

  class D(log: MutableList<String>) : Logged(log, after = listOf(B::class))

  class Early(log: MutableList<String>) : Logged(log)

  class Late(log: MutableList<String>) : Logged(log, before = listOf(A::class))

  class First(log: MutableList<String>) : Logged(log)

  class Last(log: MutableList<String>) : Logged(log)

  class X(log: MutableList<String>) : Logged(log, after = listOf(Y::class))

  class Y(log: MutableList<String>) : Logged(log, after = listOf(X::class))

  private val managers = mutableListOf<SystemManager>()

  @After
  fun tearDown() {
    managers.forEach { it.destroy() }
  }

  private fun manager(log: MutableList<String>): SystemManager =
      SystemManager().also {
        managers += it
        it.setEarlySystems(listOf(First(log)))
        it.setLateSystems(listOf(Last(log)))
      }

  @Test
  fun systemsRunInDependencyAndGroupOrder() {
    val log = mutableListOf<String>()
    val sm = manager(log)
    // Registered against their order: each must move behind what it depends on.
    sm.registerSystem(D(log))
    sm.registerSystem(B(log))
    sm.registerSystem(A(log))
    sm.registerLateSystem(Late(log))
    sm.registerSystem(C(log))
    sm.registerEarlySystem(Early(log))

    sm.execute()
    // A dependency on a system of another group does not move it out of its group.
    assertEquals(listOf("First", "Early", "C", "A", "B", "D", "Late", "Last"), log)

    // A system that joins later takes its place on the next frame; one that leaves no longer runs.
    log.clear()
    sm.unregisterSystem<B>()
    sm.execute()
    assertEquals(listOf("First", "Early", "D", "C", "A", "Late", "Last"), log)
  }

  @Test
  fun dependencyCycleIsRefused() {
    val log = mutableListOf<String>()
    val sm = manager(log)
    sm.registerSystem(A(log))
    sm.registerSystem(X(log))
    sm.registerSystem(Y(log))

    val error = assertThrows(IllegalStateException::class.java) { sm.execute() }
    assertTrue(error.message!!, error.message!!.contains("X") && error.message!!.contains("Y"))
    assertTrue(log.none { it == "X" || it == "Y" })

    // Once the cycle is broken, the systems run.
    sm.unregisterSystem<Y>()
    log.clear()
    sm.execute()
    assertEquals(listOf("First", "A", "X", "Last"), log)
  }

  @Test
  fun toolkitSystemsRunInTheirDeclaredOrder() {
    Engine.reset()
    // Its features register the components and systems in onCreate; no frame needs to run.
    val activity = Robolectric.buildActivity(AppSystemActivity::class.java).create()
    val sm = activity.get().systemManager
    sm.sortSystems()
    fun systemList(field: String): List<SystemBase> {
      @Suppress("UNCHECKED_CAST")
      return SystemManager::class.java.getDeclaredField(field).apply { isAccessible = true }.get(sm)
          as List<SystemBase>
    }
    val order = systemList("systems")
    fun position(clazz: kotlin.reflect.KClass<out SystemBase>) = order.indexOfFirst { clazz.isInstance(it) }

    assertTrue(order.any { it is SceneObjectSystem })
    for ((index, system) in order.withIndex()) {
      val dependencies = system.getDependencies() ?: continue
      for (config in dependencies.after) {
        assertTrue("${system.systemName} after ${config.clazz.simpleName}", position(config.clazz) < index)
      }
      for (config in dependencies.before) {
        val other = position(config.clazz)
        assertTrue("${system.systemName} before ${config.clazz.simpleName}", other == -1 || index < other)
      }
    }
    // AvatarSystem is registered after MeshCreationSystem but must run before it.
    assertTrue(position(AvatarSystem::class) in 0 until position(MeshCreationSystem::class))
    // TickTransformSystem runs in the late group, after every other system.
    assertTrue(order.none { it is TickTransformSystem })
    assertTrue(systemList("spatialLateSystems").last() is TickTransformSystem)
    activity.destroy()
  }
}
