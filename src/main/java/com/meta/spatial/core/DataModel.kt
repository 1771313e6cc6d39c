package com.meta.spatial.core

import java.util.TreeMap
import kotlin.reflect.KClass

/** How many times any DataModel has been reset; a component read before a reset is stale. */
private var dataModelResetCount: Long = 0

public fun getDM_Stats_Reset_Count(): Long = dataModelResetCount

/**
 * The entities of a scene and their components. Each entity keeps its attribute values by
 * attribute key and, for each component it has, the version of the component's last write.
 * Versions come from one counter that every write, bump and key-value map change advances, so
 * a version names a single write; [lastUpdateVersion] is the newest.
 *
 * CHANGED terms of a query match an entity whose component was written after the last run of the
 * same query program (the first run matches every entity that has the component). CHANGED_SINCE
 * compares with a version the caller kept, typically [lastUpdateVersion] read before its query.
 */
public class DataModel private constructor(public val handle: Long) {
  private class EntityData {
    /** Component type id to the version of its last write. */
    val componentVersions = HashMap<Int, Long>()
    val attributes = HashMap<Int, Any>()
    /** Attribute key to the type id of the component that wrote it. */
    val attributeOwners = HashMap<Int, Int>()
    val eventListeners = HashMap<String, MutableList<(Entity, EventArgs) -> Unit>>()
  }

  private val entities = TreeMap<Long, EntityData>()
  private val pools = HashMap<KClass<*>, ComponentPool<*>>()
  private val pendingDeletion = HashSet<Long>()
  /** For each query program with a CHANGED term, the version when it last ran. */
  private val lastRunVersions = HashMap<List<Int>, Long>()
  private var version: Long = 0
  private var nextLocalId: Long = 1
  private var nextGlobalId: Long = 1
  private var nextNonNetworkedId: Long = 1

  /** The version of the newest write. */
  public val lastUpdateVersion: ULong
    get() = version.toULong()

  public fun getDataModelId(): Long = handle

  public fun allocateEntity(): Long = nextLocalId++

  public fun allocateGlobalEntity(): Long = GLOBAL_BIT or nextGlobalId++

  public fun allocateNonNetworkedEntity(): Long = NON_NETWORKED_BIT or nextNonNetworkedId++

  /** Whether [id] is created on this device: local or non-networked, not global. */
  public fun isLocalEntity(id: Long): Boolean = id and GLOBAL_BIT == 0L

  public fun isGlobalEntity(id: Long): Boolean = id and GLOBAL_BIT != 0L

  public fun isNonNetworkedEntity(id: Long): Boolean = id and NON_NETWORKED_BIT != 0L

  /**
   * Stores every attribute slot of [component] for entity [id] and marks the component (and the
   * components that list it as a dependent's source) written. Returns the component's version.
   */
  public fun setKeyValueComponentData(id: Long, component: ComponentBase, componentID: Int): Long {
    val entity = entities.getOrPut(id) { EntityData() }
    for (slot in component.attributeSlots) {
      @Suppress("SENSELESS_COMPARISON") if (slot == null) continue
      entity.attributes[slot.key] = storedValue(slot.get())
      entity.attributeOwners[slot.key] = componentID
    }
    val written = ++version
    entity.componentVersions[componentID] = written
    for (dependent in component.companionUnsafe()?.dependents() ?: arrayOf()) {
      if (entity.componentVersions.containsKey(dependent)) {
        entity.componentVersions[dependent] = ++version
      }
    }
    return written
  }

  /**
   * Reads entity [id]'s data into [component]'s slots and returns the component's version. When
   * [cachable] is set and [timeStamp] is that version, the component already holds the data and is
   * left as it is.
   */
  public fun getKeyValueComponentData(
      id: Long,
      component: ComponentBase,
      componentID: Int,
      timeStamp: Long,
      cachable: Boolean,
  ): Long {
    val entity = entities[id]
    val current =
        entity?.componentVersions?.get(componentID)
            ?: throw GetComponentException("Entity $id has no component with type id $componentID")
    if (cachable && timeStamp != 0L && timeStamp == current) return current
    for (slot in component.attributeSlots) {
      @Suppress("SENSELESS_COMPARISON") if (slot == null) continue
      val value =
          entity.attributes[slot.key]
              ?: throw GetComponentException("Entity $id has no value for it", slot.key)
      slot.set(slotValue(value))
    }
    return current
  }

  /** Whether entity [id] has the component type or attribute [key]. */
  public fun hasKey(id: Long, key: Int): Boolean {
    val entity = entities[id] ?: return false
    return entity.componentVersions.containsKey(key) || entity.attributes.containsKey(key)
  }

  /** Marks the component written without changing its data. */
  public fun bumpComponentVersion(id: Long, componentID: Int) {
    val entity = entities[id] ?: return
    if (entity.componentVersions.containsKey(componentID)) {
      entity.componentVersions[componentID] = ++version
    }
  }

  public fun removeComponent(id: Long, componentID: Int, attributeKeys: IntArray) {
    val entity = entities[id] ?: return
    entity.componentVersions.remove(componentID)
    for (key in attributeKeys) {
      entity.attributes.remove(key)
      entity.attributeOwners.remove(key)
    }
  }

  /** Type ids of the registered components entity [id] has, or null for an unknown entity. */
  public fun getComponentIdsForEntity(id: Long, componentManager: ComponentManager): IntArray? =
      entities[id]
          ?.componentVersions
          ?.keys
          ?.filter { componentManager.getClassByTypeID(it) != null }
          ?.toIntArray()

  @Suppress("UNCHECKED_CAST")
  public fun <T : ComponentBase> getOrCreatePool(clazz: KClass<T>): ComponentPool<T> =
      poolOf(clazz) as ComponentPool<T>

  public inline fun <reified T : ComponentBase> getOrCreatePool(): ComponentPool<T> =
      getOrCreatePool(T::class)

  @JvmName("getOrCreatePoolOfClass")
  @Suppress("UNCHECKED_CAST")
  public fun getOrCreatePool(clazz: KClass<*>): ComponentPool<ComponentBase> =
      poolOf(clazz) as ComponentPool<ComponentBase>

  @Suppress("UNCHECKED_CAST")
  private fun poolOf(clazz: KClass<*>): ComponentPool<*> =
      pools.getOrPut(clazz) { ComponentPool(clazz as KClass<ComponentBase>) }

  public fun clearEntityFromPools(id: Long) {
    for (pool in pools.values) pool.clearEnt(id)
  }

  /**
   * Deletes entity [id]: the systems are told (SystemManager.delete) while its data is still
   * there and [willBeDeleted] is true, then its data is dropped.
   */
  public fun deleteEntity(id: Long) {
    if (!entities.containsKey(id) || !pendingDeletion.add(id)) return
    try {
      if (EntityContext.getDataModel() === this) {
        EntityContext.getSystemManager()?.delete(Entity(this, id))
      }
    } finally {
      pendingDeletion.remove(id)
      entities.remove(id)
    }
  }

  public fun willBeDeleted(id: Long): Boolean = pendingDeletion.contains(id)

  /** Ids of the entities whose entity attribute [attributeId] holds entity [id]. */
  public fun childrenOfAttrId(id: Long, attributeId: Int): LongArray? =
      entities
          .filter { (childId, child) ->
            !pendingDeletion.contains(childId) && (child.attributes[attributeId] as? Entity)?.id == id
          }
          .keys
          .toLongArray()

  public fun setKeyValueMap(id: Long, attribute: Int, value: HashMap<*, *>) {
    val entity = entities.getOrPut(id) { EntityData() }
    entity.attributes[attribute] = HashMap(value)
    mapChanged(entity, attribute)
  }

  public fun addToKeyValueMap(id: Long, attribute: Int, value: HashMap<*, *>) {
    val entity = entities.getOrPut(id) { EntityData() }
    @Suppress("UNCHECKED_CAST")
    val map = entity.attributes[attribute] as? HashMap<Any?, Any?>
    if (map == null) {
      entity.attributes[attribute] = HashMap(value)
    } else {
      map.putAll(value)
    }
    mapChanged(entity, attribute)
  }

  /** The key-value map [attribute] of entity [entityId] as [key0, value0, key1, value1, ...]. */
  public fun nativeGetKeyValueMap(dataModelId: Long, entityId: Long, attribute: Int): Array<Any> {
    val map = entities[entityId]?.attributes?.get(attribute) as? Map<*, *> ?: return arrayOf()
    val items = ArrayList<Any>(map.size * 2)
    for ((key, value) in map) {
      if (key != null && value != null) {
        items.add(key)
        items.add(value)
      }
    }
    return items.toTypedArray()
  }

  public fun getAttributeValueAt(id: Long, attribute: Int, key: Any): Any? =
      (entities[id]?.attributes?.get(attribute) as? Map<*, *>)?.get(key)

  /** Sets one entry of an existing key-value map; false when the entity has no such map. */
  public fun setKeyValueMapValueAt(id: Long, attribute: Int, key: Any, value: Any): Boolean {
    val entity = entities[id] ?: return false
    @Suppress("UNCHECKED_CAST")
    val map = entity.attributes[attribute] as? HashMap<Any, Any> ?: return false
    map[key] = value
    mapChanged(entity, attribute)
    return true
  }

  public fun registerEventListener(
      entity: Entity,
      eventName: String,
      listener: (Entity, EventArgs) -> Unit,
  ) {
    entities
        .getOrPut(entity.id) { EntityData() }
        .eventListeners
        .getOrPut(eventName) { ArrayList() }
        .add(listener)
  }

  /** Calls the listeners [entity] registered for the event name of [eventArgs]. */
  public fun sendEvent(entity: Entity, eventArgs: EventArgs) {
    val listeners = entities[entity.id]?.eventListeners?.get(eventArgs.eventName) ?: return
    for (listener in listeners.toList()) listener(entity, eventArgs)
  }

  /**
   * Runs a query program (see [QueryOpcode]) over the entities, keeps those the filter program
   * (see [FilterBuilder]) accepts, and orders them by the sort program (see [SortBuilder]), else by
   * id. Returns the matched ids.
   */
  public fun queryDSL(
      fullList: IntArray,
      sortList: IntArray?,
      filterList: IntArray?,
      filterIntList: IntArray?,
      filterLongList: LongArray?,
      filterFloatList: FloatArray?,
      filterStringList: Array<String>?,
  ): LongArray? {
    val program = ArrayList<Term>()
    var pos = 0
    while (pos < fullList.size) {
      val (term, next) = parseTerm(fullList, pos)
      program += term
      pos = next
    }
    val programKey = fullList.toList()
    val usesChanged = program.any { it.usesChanged() }
    val lastRun = if (usesChanged) lastRunVersions[programKey] ?: 0L else 0L
    val filter =
        filterList?.let {
          FilterValues(
              it,
              filterIntList ?: IntArray(0),
              filterLongList ?: LongArray(0),
              filterFloatList ?: FloatArray(0),
              filterStringList ?: arrayOf(),
          )
        }

    var matched =
        entities.entries.filter { (id, entity) ->
          !pendingDeletion.contains(id) &&
              program.all { it.matches(id, entity, lastRun) } &&
              (filter == null || filter.accepts(id, entity, 0).first)
        }
    if (usesChanged) lastRunVersions[programKey] = version
    if (sortList != null && sortList.size >= 2) {
      matched = matched.sortedWith { a, b -> compareForSort(sortList, a.value, b.value) }
    }
    return LongArray(matched.size) { matched[it].key }
  }

  /** Deletes every entity and forgets every pool; components read before are stale. */
  public fun reset() {
    entities.clear()
    pools.clear()
    pendingDeletion.clear()
    lastRunVersions.clear()
    dataModelResetCount++
  }

  public fun destroy() {
    reset()
  }

  private fun mapChanged(entity: EntityData, attribute: Int) {
    val owner = entity.attributeOwners[attribute] ?: return
    if (entity.componentVersions.containsKey(owner)) entity.componentVersions[owner] = ++version
  }

  /** A query program term, parsed. */
  private abstract class Term {
    abstract fun matches(id: Long, entity: EntityData, lastRun: Long): Boolean

    open fun usesChanged(): Boolean = false
  }

  private fun parseTerm(program: IntArray, start: Int): Pair<Term, Int> {
    if (start + 1 >= program.size) throw IllegalArgumentException("Truncated query program")
    val opcode =
        QueryOpcode.fromInt(program[start])
            ?: throw IllegalArgumentException("Unknown query opcode ${program[start]}")
    val count = program[start + 1]
    val args = start + 2
    if (opcode == QueryOpcode.AND || opcode == QueryOpcode.OR) {
      val terms = ArrayList<Term>()
      var pos = args
      repeat(count) {
        val (term, next) = parseTerm(program, pos)
        terms += term
        pos = next
      }
      val isAnd = opcode == QueryOpcode.AND
      return Pair(
          object : Term() {
            override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                if (isAnd) terms.all { it.matches(id, entity, lastRun) }
                else terms.any { it.matches(id, entity, lastRun) }

            override fun usesChanged() = terms.any { it.usesChanged() }
          },
          pos)
    }
    if (args + count > program.size) throw IllegalArgumentException("Truncated query program")
    val values = program.copyOfRange(args, args + count)
    val term =
        when (opcode) {
          QueryOpcode.HAS ->
              object : Term() {
                override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                    values.all { entity.componentVersions.containsKey(it) }
              }
          QueryOpcode.CHANGED ->
              object : Term() {
                override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                    values.any { (entity.componentVersions[it] ?: 0L) > lastRun }

                override fun usesChanged() = true
              }
          QueryOpcode.CHANGED_SINCE -> {
            if (count < 2) throw IllegalArgumentException("CHANGED_SINCE needs a version")
            val since = toLong(values[count - 2], values[count - 1])
            val types = values.copyOfRange(0, count - 2)
            object : Term() {
              override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                  types.any { (entity.componentVersions[it] ?: 0L).toULong() > since.toULong() }
            }
          }
          QueryOpcode.HAS_CHANGED_SINCE -> {
            if (count != 2) throw IllegalArgumentException("HAS_CHANGED_SINCE needs a version")
            val since = toLong(values[0], values[1])
            object : Term() {
              override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                  entity.componentVersions.values.any { it.toULong() > since.toULong() }
            }
          }
          QueryOpcode.CHILDREN_OF -> {
            if (count != 3) throw IllegalArgumentException("CHILDREN_OF needs an attribute and an id")
            val attribute = values[0]
            val parent = toLong(values[1], values[2])
            object : Term() {
              override fun matches(id: Long, entity: EntityData, lastRun: Long) =
                  (entity.attributes[attribute] as? Entity)?.id == parent
            }
          }
          else -> throw IllegalStateException("Unhandled query opcode $opcode")
        }
    return Pair(term, args + count)
  }

  /** A filter program with its value arrays. */
  private inner class FilterValues(
      val program: IntArray,
      val ints: IntArray,
      val longs: LongArray,
      val floats: FloatArray,
      val strings: Array<String>,
  ) {
    /** Whether the term at [start] accepts the entity, and where the next term starts. */
    fun accepts(id: Long, entity: EntityData, start: Int): Pair<Boolean, Int> =
        when (program[start]) {
          FilterBuilder.IS_LOCAL -> Pair(isLocalEntity(id), start + 1)
          FilterBuilder.EQUALS -> {
            val value = entity.attributes[program[start + 2]]
            val index = program[start + 3]
            val equal =
                when (program[start + 1]) {
                  FilterBuilder.INT_VALUE -> value != null && intOf(value) == ints[index]
                  FilterBuilder.LONG_VALUE ->
                      value != null && (if (value is Entity) value.id else value) == longs[index]
                  FilterBuilder.FLOAT_VALUE -> value == floats[index]
                  FilterBuilder.STRING_VALUE -> value == strings[index]
                  else -> false
                }
            Pair(equal, start + 4)
          }
          FilterBuilder.AND,
          FilterBuilder.OR -> {
            val isAnd = program[start] == FilterBuilder.AND
            var result = isAnd
            var pos = start + 2
            repeat(program[start + 1]) {
              val (accepted, next) = accepts(id, entity, pos)
              result = if (isAnd) result && accepted else result || accepted
              pos = next
            }
            Pair(result, pos)
          }
          else -> throw IllegalArgumentException("Unknown filter opcode ${program[start]}")
        }
  }

  private fun intOf(value: Any): Int? =
      when (value) {
        is Int -> value
        is Boolean -> if (value) 1 else 0
        is Enum<*> -> value.ordinal
        else -> null
      }

  private fun compareForSort(sortList: IntArray, a: EntityData, b: EntityData): Int {
    var i = 0
    while (i + 1 < sortList.size) {
      val key = sortList[i]
      val descending = sortList[i + 1] == SortBuilder.DESCENDING
      val left = sortValue(a.attributes[key])
      val right = sortValue(b.attributes[key])
      val order =
          when {
            left == null && right == null -> 0
            left == null -> 1
            right == null -> -1
            else -> if (descending) compareValues(right, left) else compareValues(left, right)
          }
      if (order != 0) return order
      i += 2
    }
    return 0
  }

  @Suppress("UNCHECKED_CAST")
  private fun sortValue(value: Any?): Comparable<Any>? =
      when (value) {
        is Enum<*> -> value.ordinal
        is Entity -> value.id
        is Comparable<*> -> value
        else -> null
      }
          as Comparable<Any>?

  /** A copy of a slot value for storing, so that later changes to the component don't reach it. */
  private fun storedValue(value: Any): Any =
      when (value) {
        is MapDelegate<*, *> -> HashMap(value.map)
        else -> copyOf(value)
      }

  /** A copy of a stored value for a slot. */
  private fun slotValue(value: Any): Any =
      when (value) {
        is HashMap<*, *> -> MapDelegate(HashMap(value))
        else -> copyOf(value)
      }

  private fun copyOf(value: Any): Any =
      when (value) {
        is Pose -> value.copy()
        is Vector3 -> value.copy()
        is Quaternion -> value.copy()
        else -> value
      }

  private fun toLong(low: Int, high: Int): Long = (high.toLong() shl 32) or (low.toLong() and 0xffffffffL)

  public companion object {
    private const val GLOBAL_BIT = 1L shl 62
    private const val NON_NETWORKED_BIT = 1L shl 61
    private var nextHandle: Long = 1

    @Synchronized public fun create(): DataModel = DataModel(nextHandle++)
  }
}
