/*
 * Entity is a handle made of a DataModel and a numeric id. All component data, maps and event
 * listeners are kept in the data model, and the Entity forwards each read, write, removal and
 * registration to it, keyed by id. The companion factories allocate a new id as local, global or
 * non-networked, and can write initial components through setComponents. Most paths ask
 * EntityContext for the current DataModel or ComponentManager, so they throw when no context is
 * set. Component reads borrow an instance from the data model's pool for that class and read into
 * it; the caller gets that pooled instance back.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * Only id and dataModel define an entity, so several Entity objects with the same id in the same
 * model all refer to the same stored data.
 */
@DoNotStrip
class Entity(val dataModel: DataModel, val id: Long) {
  companion object {
    /**
     * Allocates a new id in the given model and attaches no components.
     */
    fun create(dm: DataModel): Entity {
      return Entity(dm, dm.allocateEntity())
    }

    /**
     * requireNotNull throws IllegalArgumentException when EntityContext has no current data model;
     * every context-based factory below shares this precondition.
     */
    fun create(): Entity {
      return create(requireNotNull(EntityContext.getDataModel()))
    }

    /**
     * The single component is wrapped in a list and passed to the list constructor, which writes
     * it after the id is allocated.
     */
    fun create(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateEntity(),
          listOf(component),
      )
    }

    fun create(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateEntity(),
          components,
      )
    }

    /**
     * The vararg array is copied to a list. Calling it with no arguments gives an entity with no
     * components.
     */
    fun create(vararg components: ComponentBase): Entity {
      return create(components.toList())
    }

    /**
     * The global factories mirror create, but the id comes from allocateGlobalEntity. isGlobal
     * later asks the model about that id.
     */
    @SpatialSDKExperimentalAPI
    fun createGlobal(dm: DataModel): Entity {
      return Entity(dm, dm.allocateGlobalEntity())
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(): Entity {
      return createGlobal(
          requireNotNull(EntityContext.getDataModel())
      )
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateGlobalEntity(),
          listOf(component),
      )
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateGlobalEntity(),
          components,
      )
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(vararg components: ComponentBase): Entity {
      return createGlobal(components.toList())
    }

    /**
     * The non-networked factories mirror create, but the id comes from allocateNonNetworkedEntity.
     */
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(dm: DataModel): Entity {
      return Entity(dm, dm.allocateNonNetworkedEntity())
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(): Entity {
      return createNonNetworked(
          requireNotNull(EntityContext.getDataModel())
      )
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateNonNetworkedEntity(),
          listOf(component),
      )
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(
          dm,
          dm.allocateNonNetworkedEntity(),
          components,
      )
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(vararg components: ComponentBase): Entity {
      return createNonNetworked(components.toList())
    }

    /**
     * Returns id 0 in the current model without allocating anything. Comparing against it works
     * through equals, which matches on id and data model.
     */
    fun nullEntity(): Entity {
      return Entity(requireNotNull(EntityContext.getDataModel()), 0L)
    }

    // Called before this(): a branch there breaks Robolectric's constructor instrumentation.
    private fun currentDataModel(): DataModel = requireNotNull(EntityContext.getDataModel())
  }

  /** Creates an Entity with the given id */
  constructor(id: Int) : this(currentDataModel(), id.toLong())
  /**
   * Wraps an existing id in the current context's model. Nothing is allocated or checked.
   */
  constructor(id: Long) : this(currentDataModel(), id)

  /** Creates an Entity in the given data model with the given id */
  constructor(
      dataModel: DataModel,
      id: Int,
  ) : this(dataModel, id.toLong())
  /**
   * The primary constructor sets dataModel and id before this body runs. setComponents needs both,
   * because each component is written through write(this).
   */
  constructor(dataModel: DataModel, id: Long, components: List<ComponentBase>) : this(
      dataModel,
      id,
  ) {
    setComponents(components)
  }
  /**
   * The vararg array is copied to a list and passed to the list constructor.
   */
  constructor( dataModel: DataModel,
      id: Long,vararg components:ComponentBase ):this(dataModel,id,components.toList())
  /**
   * Captured once, when the object is constructed. When it is null, toString leaves out the
   * time-alive and callstack section.
   */
  val creationDebugInfo: EntityCreationDebugInfo? = EntityDebugInfo.captureDebugInfoIfEnabled()

  /**
   * Whether the id is local, global or non-networked is answered by the data model, not stored on
   * the Entity.
   */
  fun isLocal(): Boolean = dataModel.isLocalEntity(id)
  @get:JvmName("getIsLocal") val isLocal: Boolean get() = isLocal()

  @SpatialSDKExperimentalAPI fun isGlobal(): Boolean = dataModel.isGlobalEntity(id)
  @SpatialSDKExperimentalAPI fun isNonNetworked(): Boolean = dataModel.isNonNetworkedEntity(id)
  /**
   * Set the data for one Component using its id.
   */
  fun setComponentData(
      component: ComponentBase,
      componentID: Int,
  ): Long {
    // Passes the component and its id to the data model and returns the Long the model reports.
    return dataModel.setKeyValueComponentData(id, component, componentID)
  }

  /**
   * Get the data for a Component using its id.
   */
  fun getComponentData(
      component: ComponentBase,
      componentID: Int,
      timeStamp: Long,
      cachable: Boolean,
  ): Long {
    // timeStamp and cachable are passed unchanged to the data model, whose Long result is returned
    // as is.
    return dataModel.getKeyValueComponentData(id, component, componentID, timeStamp, cachable)
  }

  /**
   * Both setMap and addToMap pass the whole HashMap to the data model under this entity's
   * attribute.
   */
  fun setMap(attribute: Int, value: HashMap<*, *>) {
    dataModel.setKeyValueMap(id, attribute, value)
  }

  fun addToMap(attribute: Int, value: HashMap<*, *>){
    dataModel.addToKeyValueMap(id, attribute, value)
  }

  /** Set multiple components in a persisted way. Components need registered ahead of time. */
  fun setComponents(components: List<ComponentBase>): Entity {
    // map is used only for its side effect and its result is discarded. Components are written in
    // list order, and a throw on one leaves the earlier ones already written.
    components.map { setComponent(it) }
    return this
  }

  /** Set multiple components in a persisted way. Components need registered ahead of time. */
  fun setComponents(vararg components: ComponentBase): Entity {
    return setComponents(components.toList())
  }

  /**
   * Attach a component to the entity in a persisted way. The component needs registered ahead of
   * time.
   */
  fun setComponent(c: ComponentBase): Entity {
    // assertComponent runs before write, so an unregistered component class is rejected before any
    // data is stored. The method returns this so calls can be chained.
    val cm = requireNotNull(EntityContext.getComponentManager())
    cm.assertComponent(c::class)
    c.write(this)
    return this
  }
  /**
   * Marks the component as changed by bumping its version, so that other processes see the change.
   *
   * Only works if the component is already attached to the entity, will throw otherwise.
   */
  @SpatialSDKExperimentalAPI
  inline fun <reified T : ComponentBase> markComponentChanged(): Entity {
    // The type id from the component manager is the key checked in the data model. A component
    // that is not attached throws instead of having its version bumped.
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)

    if (dataModel.hasKey(id, typeID)) {
      dataModel.bumpComponentVersion(id, typeID)
    } else {
      throw RuntimeException("Component ${T::class.java} does not exist for entity $id")
    }

    return this
  }

  /**
   * removeComponent throws RuntimeException when the component is absent. tryRemoveComponent runs
   * the same removal but returns false instead.
   */
  inline fun <reified T : ComponentBase> removeComponent(): Entity {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)
    if (dataModel.hasKey(id, typeID)) {
      removeComponentInternal(T::class, typeID, cm)
    } else {
      throw RuntimeException("Component ${T::class.java} does not exist for entity $id")
    }
    return this
  }

  inline fun <reified T : ComponentBase> tryRemoveComponent(): Boolean {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)
    if (dataModel.hasKey(id, typeID)) {
      removeComponentInternal(T::class, typeID, cm)
    } else {
      return false
    }
    return true
  }

  /**
   * The companion's attributeKeys must be found before anything is removed. If the component info
   * or its companion is missing, IllegalArgumentException is thrown and the data model is left
   * unchanged.
   */
  fun removeComponentInternal(clazz: KClass<*>, componentTypeID: Int, componentManager: ComponentManager){
    val componentInfo = componentManager.getComponentInfo(clazz)
    val attributeKeys =
        componentInfo?.companion?.attributeKeys()
            ?: throw IllegalArgumentException(
                "Component ${clazz.simpleName} has no companion"
            )
    dataModel.removeComponent(id, componentTypeID, attributeKeys)

    // Clear the component from the local pool as well
    val componentPool = dataModel.getOrCreatePool(clazz)
    // After the stored data is removed, this id's entry in the class pool is cleared too.
    componentPool.clearEnt(id)
  }

  /**
   * Returns true if the entity has data for this component
   *
   * @param attribute the attribute or component type id to look up
   */
  internal fun hasKey(attribute: Int): Boolean =
      dataModel.hasKey(id, attribute)

  /**
   * Get a KeyValueStore set as a component attribute. Throws if the stored key or value types
   * don't match the requested ones.
   */
  inline fun <reified T:Any, reified V:Any> getMap(attribute: Int): HashMap<T,V> {
    // The native call returns a flat array of alternating keys and values. For example, [k0, v0,
    // k1, v1] becomes two map entries.
    val mapItems = dataModel.nativeGetKeyValueMap(dataModel.getDataModelId(),id,attribute)
    val map = HashMap<T,V>()
    // Steps by two and reads i and i+1, so the array is expected to have even length.
    for (i in mapItems.indices step 2) {
      val key = mapItems[i]
      val value = mapItems[i+1]
      // The reified types are checked on every pair. The first mismatch throws and no partial map
      // is returned.
      if (key !is T || value !is V) {
        throw RuntimeException("Your getMap types dont match component Map types. \n Your getMap types :: <${T::class.java}, ${V::class.java}> \n the component Map types :: <${key.javaClass.name}, ${value.javaClass.name}> ")
      }
      map[key] = value
    }
    return map
  }

  inline fun <T, reified V> tryGetMapValue(attribute: Int, key: T): V? {
    // Because V is reified, the cast is checked at runtime. A stored value of another type throws
    // ClassCastException, and a null result stays null.
    return dataModel.getAttributeValueAt(id,attribute,key as Any) as V?
  }
  fun <T, V> trySetMapValue(attribute: Int, key: T, value: T): Boolean {
   // Returns the data model's Boolean result for the write.
   return dataModel.setKeyValueMapValueAt(id,attribute,key as Any,value as Any)
  }
  /**
   * Register a listener function to be invoked on a particular event name
   */
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (Entity, T) -> Unit,
  ): Entity {
    // The wrapper casts eventArgs to T without a check. Because T is erased, a mismatch only shows
    // up when the listener uses the argument.
    dataModel.registerEventListener(this,eventName) { entity, eventArgs ->
      @Suppress("UNCHECKED_CAST")
      listener(entity, eventArgs as T)
    }
    return this
  }

  inline fun <reified T : ComponentBase> has(): Boolean = hasComponent<T>()

  /** Assumes the component was registered with type id */
  inline fun <reified T : ComponentBase> hasComponent(): Boolean {
    // The component counts as present exactly when the data model has a key for its type id in
    // this entity.
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)

    return dataModel.hasKey(id, typeID)
  }

  /**
   * A pooled instance is borrowed and read into only if the key exists. Otherwise a
   * RuntimeException carrying the caller's message is thrown.
   */
  inline fun <reified T : ComponentBase> requireComponent(errorMessage:String): T {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)

    return tryReadIntoComponent(
        dataModel.getOrCreatePool(T::class).borrow(id),
        typeID,
    ) ?: throw RuntimeException(errorMessage)
  }

  /** Assumes the component was registered with type id */
  inline fun <reified T : ComponentBase> getComponent(
      recycler: ComponentRecyler? = null,
  ): T {
    // Reads without first checking hasKey. A GetComponentException gets a message naming the
    // attribute; any other exception gets a generic message. Both are rethrown as RuntimeException
    // with the cause attached.
    try {
      val component = readIntoComponent(
          dataModel.getOrCreatePool(T::class).borrow(id))

      // The recycler receives the same instance that is returned, and only after the read has
      // succeeded.
      recycler?.recycle(component)

      return component
    } catch (e: GetComponentException) {
      throw RuntimeException(buildGetComponentExceptionMessage<T>(e), e)
    } catch (e: Exception) {
      throw RuntimeException("Failed to get component ${T::class.java} for entity ${this@Entity}", e)
    }
  }

  /**
   * Helper method to build exception message with attribute name when available. This improves
   * error reporting by including human-readable attribute names from the component's schema where
   * possible.
   *
   * @param T The component type for which get failed
   * @param e The GetComponentException that was caught
   * @return A formatted error message with component and attribute context
   */
  inline fun <reified T : ComponentBase> buildGetComponentExceptionMessage(
      e: GetComponentException
  ): String {
    val baseMessage = "Failed to get component ${T::class.java.name} for entity ${this@Entity}"

    // Without an attribute id, no reflective lookup is made and only the base message and the
    // cause's message are joined.
    if (e.attributeId == null) {
      return "$baseMessage: ${e.message ?: "Unknown error"}"
    }

    // Only include attribute details when attributeId is known.
    val attributeName = getAttributeName<T>(e.attributeId)
    // If attribute 3 resolves to the name "scale", the text is Attribute: "scale". If the name
    // cannot be found, it falls back to Attribute ID: 3.
    val attributeDetails = if (attributeName != null) {
      "Attribute: \"$attributeName\""
    } else {
      "Attribute ID: ${e.attributeId}"
    }

    val componentName = T::class.java.name
    val attributeContext =
        "Error retrieving attribute: [$attributeDetails] from component: [$componentName]"

    return "$baseMessage. $attributeContext: ${e.message ?: "Unknown error"}"
  }

  /**
   * Attempts to retrieve the attribute name from the component's companion object. This is
   * optional and only used for better error reporting.
   *
   * @param T The component type
   * @param attributeId The attribute ID to resolve
   * @return The attribute name if available, null otherwise
   */
  inline fun <reified T : ComponentBase> getAttributeName(attributeId: Int): String? {
    // The static Companion field is read with get(null). A missing field, a companion that is not
    // a ComponentCompanion, or any other exception gives null, so this helper never adds a second
    // failure to the error path.
    return try {
      // This uses reflection which should only happen in error paths.
      val companionField = T::class.java.getDeclaredField("Companion")

      val companion = companionField.get(null)

      val companionTyped = companion as? ComponentCompanion
      val attributeMetaData = companionTyped?.attributeMetaData()

      // attributeMetaData maps an attribute id to a pair whose second element is used as the
      // attribute's name.
      attributeMetaData?.get(attributeId)?.second
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Takes a non-reified class so that toString can read components it looked up by type id. It
   * does not check hasKey.
   */
  internal fun getComponentFromKClass(klass: KClass<*>): ComponentBase {
    return readIntoComponent(dataModel.getOrCreatePool(klass).borrow(id))
  }

  /** Assumes the component was registered with type id */
  inline fun <reified T : ComponentBase> tryGetComponent(
      recycler: ComponentRecyler? = null,
  ): T? {
    // Returns null when the key is absent. The recycler is only called when a component was
    // actually read.
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)

    return tryReadIntoComponent(
            dataModel.getOrCreatePool(T::class).borrow(id),
            typeID,
        )
        ?.also { component -> recycler?.recycle(component) }
  }

  /** tryGetComponent with the type id of T already at hand. */
  inline fun <reified T : ComponentBase> tryGetComponent(typeID: Int): T? =
      tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), typeID)

  /** Like tryGetComponent, for the registered component class with type id [typeID]. */
  @Suppress("UNCHECKED_CAST")
  fun <T : ComponentBase?> tryGetComponentByID(typeID: Int): T? {
    val klass = requireNotNull(EntityContext.getComponentManager()).getClassByTypeID(typeID) ?: return null
    return tryReadIntoComponent(dataModel.getOrCreatePool(klass).borrow(id), typeID) as T?
  }

  /** Assumes the component was registered with type id. NOTE this was self, not a new instance! */
  fun <T : ComponentBase> readIntoComponent(borrowed: Pair<T, Boolean>): T {
    // read fills the borrowed instance in place, and the pool's Boolean is passed through
    // unchanged as read's second argument.
    borrowed.first.read(
        this,
        borrowed.second
    )
    return borrowed.first
  }

  /** Assumes the component was registered with type id. NOTE this was self, not a new instance! */
  fun <T : ComponentBase> tryReadIntoComponent(
      borrowed: Pair<T, Boolean>,
      componentTypeID: Int,
  ): T? {
    // Reading happens only when the data model has the type id key for this entity, so absence
    // gives null rather than an exception.
    return if (hasKey(componentTypeID)) {
      readIntoComponent(borrowed)
    } else {
      null
    }
  }

  /**
   * Get child entities using the given attribute.
   */
  @SpatialSDKExperimentalAPI
  fun childrenOfAttrId(attributeId: Int): Sequence<Entity> {
    // A null result from the data model becomes an empty sequence. Each child id is wrapped lazily
    // in an Entity sharing this model.
    val childIds = dataModel.childrenOfAttrId(id, attributeId)
    if (childIds == null) return emptySequence()
    return childIds.asSequence().map { childId -> Entity(dataModel, childId) }
  }

  fun willBeDeleted(): Boolean = dataModel.willBeDeleted(id)

  /**
   * This entity's pool entries are cleared before it is deleted from the data model.
   */
  fun destroy() {
    dataModel.clearEntityFromPools(id)
    dataModel.deleteEntity(id)
  }

  /**
   * Two entities are equal only when their exact classes match, their ids match and their data
   * models are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Entity

    if (id != other.id) return false
    if (dataModel != other.dataModel) return false

    return true
  }

  /**
   * Hashes the id alone. This fits equals, because equal entities always share an id.
   */
  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String {
    // Attempt to find a ComponentManager for reflection info.
    val componentManager: ComponentManager? = EntityContext.getComponentManager()

    // Without a component manager, type ids cannot be turned into classes, so only the id is
    // printed.
    if (componentManager == null) {
      return "Entity(id=$id, components=[])"
    }

    val componentStrings = mutableListOf<String>()
    val entityComponentIds = dataModel.getComponentIdsForEntity(id, componentManager)

    if (entityComponentIds == null) {
      return "Entity(id=$id, components=[])"
    }
    for (cid in entityComponentIds) {
      // Each component id is checked again with hasKey. A read that throws becomes an error entry
      // instead of aborting toString.
      if (dataModel.hasKey(id, cid)) {
        try {
          // Read the component to get a readable component string.
          val componentClass = componentManager.getClassByTypeID(cid)
          if (componentClass != null) {
            val componentInstance = getComponentFromKClass(componentClass)
            componentStrings.add(componentInstance.toString())
          }
        } catch (e: Exception) {
          componentStrings.add("Component(id=$cid, error=${e.message})")
        }
      }
    }

    val sb = StringBuilder()
    if (componentStrings.isEmpty()) {
      sb.append("Entity(id=$id, components=[])")
    } else {
      // Two components print as Entity(id=5, components=[, then each component on its own indented
      // line, then ]).
      sb.append("Entity(id=$id, components=[\n  ${componentStrings.joinToString(",\n  ")}\n])")
    }

    // Add creation info if available.
    val debugInfo = creationDebugInfo
    // The time-alive line and, when present, the callstack are added below the component list.
    if (debugInfo != null) {
      sb.append("\n")
      sb.append("Time alive: ")
      sb.append(debugInfo.formatTimeAlive())
      sb.append("\n")
      debugInfo.callstack?.let { sb.append(it) }
    }

    // Optionally add detailed component dump if enabled.
    if (EntityDebugInfo.includeComponentsInToString) {
      // Adds the full component dump, which reads every registered component class again.
      sb.append("\n")
      sb.append(getComponentsDebugString())
    }

    return sb.toString()
  }

  /**
   * Returns a multi-line debug string with detailed component information for this entity.
   * This is a potentially heavy operation, so it should only be used for debugging.
   */
  fun getComponentsDebugString(): String {
    // Returns a single placeholder line when there is no component manager instead of throwing.
    val componentManager = EntityContext.getComponentManager()
        ?: return "Components: (no manager)"

    val sb = StringBuilder()
    sb.append("Components:\n")

    var foundAny = false
    // Walks every registered component type, not only the ones this entity holds, and checks each
    // against the data model.
    for ((componentClass, componentInfo) in componentManager.components) {
      val typeID = componentInfo.typeID
      if (dataModel.hasKey(id, typeID)) {
        // Set as soon as the key exists, so a component whose read fails or returns null still
        // counts as found.
        foundAny = true
        try {
          val component = tryReadIntoComponent(
            dataModel.getOrCreatePool(componentClass).borrow(id),
            typeID
          )
          if (component != null) {
            sb.append("  - ")
            sb.append(componentInfo.name)
            sb.append(": ")
            sb.append(component.toString())
            sb.append("\n")
          }
        } catch (e: Exception) {
          sb.append("  - ")
          sb.append(componentInfo.name)
          sb.append(": <error reading: ")
          sb.append(e.message)
          sb.append(">\n")
        }
      }
    }

    // The (none) line appears only when no registered type had a key for this entity.
    if (!foundAny) {
      sb.append("  (none)\n")
    }

    return sb.toString()
  }
}
