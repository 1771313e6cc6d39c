package com.meta.spatial.runtime

import android.app.Application
import android.app.Service
import engine.Engine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VrServiceTest {

  @Test
  fun aStickyRestartWithANullIntentStaysSticky() {
    Engine.reset()
    val service: Service = Robolectric.buildService(VrService::class.java).create().get()
    // After the process was killed, the system restarts a sticky service with a null intent.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
  }
}
