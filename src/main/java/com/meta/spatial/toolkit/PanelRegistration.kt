package com.meta.spatial.toolkit

import android.app.Activity
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * How to build the panels of one registration id: the layout to inflate, its config, and what to do
 * with each panel once its layout is inflated. The init block runs here, at construction.
 */
class PanelRegistration(val registrationId: Int, init: PanelRegistration.() -> Unit) {
  var layoutResourceId: Int = 0

  /** Shared by every panel of this registration. */
  private val panelConfigOptions = PanelConfigOptions()

  private var panelSetup: (PanelSceneObject.() -> Unit)? = null

  init {
    this.init()
  }

  fun config(block: PanelConfigOptions.() -> Unit) {
    panelConfigOptions.block()
  }

  /** Sets what runs on each created panel, after its layout is inflated. */
  fun panel(block: PanelSceneObject.() -> Unit) {
    panelSetup = block
  }

  internal fun createPanel(scene: Scene, activity: Activity, entity: Entity): PanelSceneObject {
    val panel = PanelSceneObject(scene, activity, entity, layoutResourceId, panelConfigOptions)
    panelSetup?.invoke(panel)
    return panel
  }
}
