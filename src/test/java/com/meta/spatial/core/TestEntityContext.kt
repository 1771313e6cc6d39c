package com.meta.spatial.core

/**
 * A fresh data model, component manager and system manager made the EntityContext, as the runtime
 * does at start, with [components] registered. EntityContext.clear() undoes it.
 */
class TestEntityContext(vararg components: ComponentCompanion) {
  val dataModel: DataModel = DataModel.create()
  val componentManager = ComponentManager()
  val systemManager = SystemManager()

  init {
    EntityContext.setGetDataModel { dataModel }
    EntityContext.setGetComponentManager { componentManager }
    EntityContext.setGetSystemManager { systemManager }
    components.forEach { componentManager.registerComponent(it) }
  }
}
