/*
 * Builds entity queries as a flat integer opcode program with optional sort and filter settings,
 * and runs them against a DataModel through its queryDSL call. A query is a chain of Query nodes
 * linked through prev_. The root node holds only a query type, and each node above it holds an
 * opcode array. eval and build walk that chain from the node they are called on down to the root,
 * gathering the arrays into one program. The companion's has, changed, or and and helpers produce
 * those arrays, and query or where wrap them into a two-node chain. The inline forEach, map and
 * first helpers evaluate the query and read the requested component types for each matched entity,
 * turning read failures into RuntimeExceptions with a descriptive message.
 */
package com.meta.spatial.core

/**
 * A node in the query chain: prev_ points toward the root, whose query_[0] holds a QueryType
 * encoding, and query_ holds this node's opcodes. The constructor is private, so chains are
 * started only by the companion's query function and extended only by the deprecated with
 * overloads.
 */
class Query private constructor(
    var prev_: Query?,
    var query_: IntArray
) {
  /**
   * Set by sort and read only by eval and build on this same node. A second sort call replaces the
   * earlier builder, and nodes created afterwards with with start without one.
   */
  private var sortBuilder: SortBuilder? = null
  /**
   * Follows the same rules as sortBuilder: set by filter, read only when this node is evaluated or
   * built, and replaced by a later filter call.
   */
  private var filterBuilder: FilterBuilder? = null

  /**
   * Last step of eval, once the chain has been reduced to a single opcode array. It passes every
   * list straight to queryDSL and turns the result into Entity objects.
   */
  private fun computeDSL(
      dm: DataModel,
      fullList: IntArray,
      sortList: IntArray?,
      filterList: IntArray?,
      filterIntList: IntArray?,
      filterLongList: LongArray?,
      filterFloatList: FloatArray?,
      filterStringList: Array<String>?,
  ): Sequence<Entity> {
    // An empty program is rejected before the data model is called, so queryDSL always receives at
    // least one opcode entry.
    if (fullList.size < 1) {
      throw IllegalArgumentException("One or more components must be specified")
    }
    // The data model query runs here, at the moment eval is called. Only the wrapping of each
    // returned value in an Entity is deferred until the sequence is iterated.
    val ids = dm.queryDSL(fullList, sortList, filterList, filterIntList, filterLongList, filterFloatList, filterStringList)
    // A null result counts as no matches. The map is lazy, so iterating the sequence twice creates
    // fresh Entity objects each time.
    return if (ids == null) emptySequence() else ids.asSequence().map { id -> Entity(dm, id) }
  }

  /**
   * Runs the initializer on a new SortBuilder immediately and keeps the builder on this node. Its
   * build() result is produced only later, by eval or build. Returns this same node so calls can
   * be chained.
   */
  fun sort(initializer: SortBuilder.() -> Unit): Query {
    val builder = SortBuilder()
    initializer(builder)
    sortBuilder = builder
    return this
  }

  /**
   * Configures a new FilterBuilder right away and stores it on this node. Its program and typed
   * value arrays are read when eval or build runs.
   */
  fun filter(initializer: FilterBuilder.() -> Unit): Query {
    val builder = FilterBuilder()
    initializer(builder)
    filterBuilder = builder
    return this
  }

  /**
   * Takes the data model from EntityContext. requireNotNull throws IllegalArgumentException when
   * the context has none.
   */
  fun eval(): Sequence<Entity> = eval(requireNotNull(EntityContext.getDataModel()))

  /**
   * Collects sort and filter lists from this node only, then walks the prev_ links down to the
   * root. Example: query(has(3)) yields node N with prev_ = R and query_ = [HAS, 1, 3], plus root
   * R with query_ = [DSL]. eval on N sets fullList to N's array, then reaches R, decodes DSL and
   * calls computeDSL.
   */
  fun eval(dm: DataModel): Sequence<Entity> {
    var q: Query? = this
    val sortList = sortBuilder?.build()

    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    if (filterBuilder != null) {
      // An empty filter program is passed on as null rather than as a zero-length array. The typed
      // value arrays are passed exactly as the builder holds them.
      filterList = filterBuilder!!.build().let { if (it.size == 0) null else it }
      filterIntList = filterBuilder!!.intArray
      filterLongList = filterBuilder!!.longArray
      filterFloatList = filterBuilder!!.floatArray
      filterStringList = filterBuilder!!.stringArray
    }

    // Stays null until the first non-root node is visited. If eval is called on the root node
    // itself, it is still null when the root is reached, and requireNotNull throws.
    var fullList: IntArray? = null

    while (q != null) {
      // Only the root node has no prev_, and its first entry is read as a query type rather than
      // as an opcode.
      if (q.prev_ == null) {
        val type: QueryType = QueryType.fromInt(q.query_[0])
        when (type) {
          // Any QueryType other than DSL falls through the when. q then becomes null and the loop
          // ends at the empty result below.
          QueryType.DSL -> return computeDSL(dm, requireNotNull(fullList), sortList, filterList, filterIntList, filterLongList, filterFloatList, filterStringList)
        }
      } else if (fullList == null) {
        // The node eval was called on supplies the leading opcodes of the program.
        fullList = q.query_
      } else {
        // Each lower node's opcodes are appended once.
        val list = IntArray(fullList.size + q.query_.size)
        System.arraycopy(fullList, 0, list, 0, fullList.size)
        System.arraycopy(q.query_, 0, list, fullList.size, q.query_.size)

        fullList = list
      }

      q = q.prev_
    }

    return listOf<Entity>().asSequence() // invalid query
  }

  inline fun <reified T : ComponentBase> forEach(crossinline action: (entity: Entity, comp: T) -> Unit) =
      eval().forEach { entity ->
        val comp: T =
            try {
              // getOrCreatePool is keyed by T's class, which is why T must be reified. For every
              // entity it borrows an instance by entity id, and the value returned by
              // readIntoComponent is what action receives.
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              // For a GetComponentException without an attributeId, the exception's own message is
              // appended to this prefix. Otherwise the attribute is identified by name when it can
              // be found, or by its numeric id.
              val prefix = "Failed to get component ${T::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    // The id is copied into a non-null local so it can be used as the key for the
                    // metadata lookup below.
                    val attributeId: Int = e.attributeId
                    // Look up the attribute name through the component's companion, if it has one
                    val attributeName =
                        try {
                          (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          // Any reflection failure, such as a component class with no Companion
                          // field or a companion that is not a ComponentCompanion, yields null,
                          // and the message falls back to the numeric id.
                          null
                        }
                    // Example: attributeId 4 with no known name gives Attribute ID: 4, and with
                    // the name color it gives Attribute: "color".
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              // This is thrown from inside a catch block, so the sibling catch (e: Exception)
              // below does not intercept it. The original exception is kept as the cause.
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              // Covers every other failure of the pool lookup, borrow or read. The message is
              // shorter and prints the class object rather than its plain name.
              throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
            }
        // action runs only after the read succeeded. The first failing entity throws and ends the
        // iteration, while entities already handled keep their effects.
        action(entity, comp)
      }

  /**
   * Performs the same per-entity steps as the single-component forEach, reading A and then B. If
   * reading A fails, B is never read and action is not called for that entity.
   */
  inline fun <reified A : ComponentBase, reified B : ComponentBase> forEach(
      crossinline action: (entity: Entity, comp: A, comp1: B) -> Unit,
  ) =
      eval().forEach { entity ->
        val comp: A =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${A::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${A::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
            }
        // Read only after A succeeded, using B's pool with the same entity id.
        val comp1: B =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${B::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${B::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
            }
        action(entity, comp, comp1)
      }

  /**
   * Three-component variant: for each entity it reads A, B and C in that order, with the same
   * error reporting for each, before calling action.
   */
  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> forEach(
      crossinline action: (entity: Entity, comp: A, comp1: B, comp2: C) -> Unit,
  ) =
      eval().forEach { entity ->
        val comp: A =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${A::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${A::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
            }
        val comp1: B =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${B::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${B::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
            }
        val comp2: C =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(C::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${C::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (C::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${C::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${C::class.java} for entity $entity", e)
            }
        // Reached only when all three reads for this entity succeeded.
        action(entity, comp, comp1, comp2)
      }

  /**
   * Reads T for each matched entity and applies transform to it. toList forces the whole sequence,
   * so every read and transform happens before map returns, and a failure on any entity throws
   * away the partial list.
   */
  inline fun <reified T : ComponentBase, R> map(crossinline transform: (entity: Entity, comp: T) -> R): List<R> =
      eval().map { entity ->
        val comp: T =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${T::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
            }
        // The transform's return value becomes the element of the resulting list, in the order the
        // query returned the entities.
        transform(entity, comp)
      }.toList()

  /**
   * Two-component form of map: A is read before B for each entity, and the whole result is
   * collected eagerly.
   */
  inline fun <reified A : ComponentBase, reified B : ComponentBase, R> map(
      crossinline transform: (entity: Entity, comp: A, comp1: B) -> R,
  ): List<R> =
      eval().map { entity ->
        val comp: A =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${A::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${A::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
            }
        val comp1: B =
            try {
              entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
            } catch (e: GetComponentException) {
              val prefix = "Failed to get component ${B::class.java.name} for entity $entity"
              val message =
                  if (e.attributeId == null) {
                    "$prefix: ${e.message ?: "Unknown error"}"
                  } else {
                    val attributeId: Int = e.attributeId
                    val attributeName =
                        try {
                          (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                              ?.attributeMetaData()
                              ?.get(attributeId)
                              ?.second
                        } catch (e2: Exception) {
                          null
                        }
                    val attribute =
                        if (attributeName != null) "Attribute: \"$attributeName\""
                        else "Attribute ID: ${e.attributeId}"
                    "$prefix. Error retrieving attribute: [$attribute] from component: [${B::class.java.name}]: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(message, e)
            } catch (e: Exception) {
              throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
            }
        transform(entity, comp, comp1)
      }.toList()

  /**
   * Looks only at the first entity from eval and reads T for it. Returns null when nothing
   * matches, but a failed read throws rather than moving on to the next entity.
   */
  inline fun <reified T : ComponentBase> first(): Pair<Entity, T>? {
    // eval still runs the complete query; firstOrNull only stops the lazy Entity wrapping after
    // the first element.
    val entity = eval().firstOrNull() ?: return null
    val comp: T =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(T::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val prefix = "Failed to get component ${T::class.java.name} for entity $entity"
          val message =
              if (e.attributeId == null) {
                "$prefix: ${e.message ?: "Unknown error"}"
              } else {
                val attributeId: Int = e.attributeId
                val attributeName =
                    try {
                      (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                          ?.attributeMetaData()
                          ?.get(attributeId)
                          ?.second
                    } catch (e2: Exception) {
                      null
                    }
                val attribute =
                    if (attributeName != null) "Attribute: \"$attributeName\""
                    else "Attribute ID: ${e.attributeId}"
                "$prefix. Error retrieving attribute: [$attribute] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
              }
          throw RuntimeException(message, e)
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${T::class.java} for entity $entity", e)
        }
    return Pair(entity, comp)
  }

  /**
   * Two-component form of first that returns a Triple. B is read only after A succeeds, and null
   * means the query matched nothing.
   */
  inline fun <reified A : ComponentBase, reified B : ComponentBase> first_2(): Triple<Entity, A, B>? {
    val entity = eval().firstOrNull() ?: return null
    val comp: A =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(A::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val prefix = "Failed to get component ${A::class.java.name} for entity $entity"
          val message =
              if (e.attributeId == null) {
                "$prefix: ${e.message ?: "Unknown error"}"
              } else {
                val attributeId: Int = e.attributeId
                val attributeName =
                    try {
                      (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                          ?.attributeMetaData()
                          ?.get(attributeId)
                          ?.second
                    } catch (e2: Exception) {
                      null
                    }
                val attribute =
                    if (attributeName != null) "Attribute: \"$attributeName\""
                    else "Attribute ID: ${e.attributeId}"
                "$prefix. Error retrieving attribute: [$attribute] from component: [${A::class.java.name}]: ${e.message ?: "Unknown error"}"
              }
          throw RuntimeException(message, e)
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${A::class.java} for entity $entity", e)
        }
    val comp1: B =
        try {
          entity.readIntoComponent(entity.dataModel.getOrCreatePool(B::class).borrow(entity.id))
        } catch (e: GetComponentException) {
          val prefix = "Failed to get component ${B::class.java.name} for entity $entity"
          val message =
              if (e.attributeId == null) {
                "$prefix: ${e.message ?: "Unknown error"}"
              } else {
                val attributeId: Int = e.attributeId
                val attributeName =
                    try {
                      (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                          ?.attributeMetaData()
                          ?.get(attributeId)
                          ?.second
                    } catch (e2: Exception) {
                      null
                    }
                val attribute =
                    if (attributeName != null) "Attribute: \"$attributeName\""
                    else "Attribute ID: ${e.attributeId}"
                "$prefix. Error retrieving attribute: [$attribute] from component: [${B::class.java.name}]: ${e.message ?: "Unknown error"}"
              }
          throw RuntimeException(message, e)
        } catch (e: Exception) {
          throw RuntimeException("Failed to get component ${B::class.java} for entity $entity", e)
        }
    return Triple(entity, comp, comp1)
  }

  /**
   * count, any and none each call eval again, so every call runs a new queryDSL. any and none stop
   * iterating after the first element, but the full result has already been fetched by then.
   */
  fun count(): Int = eval().count()

  fun any(): Boolean = eval().any()

  fun none(): Boolean = eval().none()

  // Builds the query into a BuiltQuery that can be evaluated later
  fun build(): BuiltQuery {
    // Follows the same walk as eval but stores the collected arrays in a BuiltQuery instead of
    // running them. The builders are not consulted again when that BuiltQuery is evaluated later.
    var q: Query? = this
    val sortList = sortBuilder?.build()

    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    if (filterBuilder != null) {
      // Same rule as in eval: an empty filter program is stored as null.
      filterList = filterBuilder!!.build().let { if (it.size == 0) null else it }
      filterIntList = filterBuilder!!.intArray
      filterLongList = filterBuilder!!.longArray
      filterFloatList = filterBuilder!!.floatArray
      filterStringList = filterBuilder!!.stringArray
    }

    var fullList: IntArray? = null

    while (q != null) {
      if (q.prev_ == null) {
        val type: QueryType = QueryType.fromInt(q.query_[0])
        when (type) {
          // Unlike eval, a root type other than DSL ends the loop and reaches the throw below
          // instead of returning an empty result.
          QueryType.DSL ->
              return BuiltQuery(
                  requireNotNull(fullList),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList)
        }
      } else if (fullList == null) {
        // As in eval, the node build was called on supplies the leading opcodes. If build is
        // called on the root node itself, requireNotNull above throws.
        fullList = q.query_
      } else {
        // Each lower node's opcodes are appended once.
        val list = IntArray(fullList.size + q.query_.size)
        System.arraycopy(fullList, 0, list, 0, fullList.size)
        System.arraycopy(q.query_, 0, list, fullList.size, q.query_.size)

        fullList = list
      }

      q = q.prev_
    }

    throw Exception("Invalid query")
  }

  /**
   * Wraps this query, the event name and the listener in a QueryEventListenerManager and returns
   * it.
   */
  @Deprecated("Use Entity's registerEventListener instead")
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (entity: Entity, args: T) -> Unit,
  ): QueryEventListenerManager<T> =
      QueryEventListenerManager(this, eventName, listener)

  /**
   * Extends the chain with a new node whose opcode array is the bare component id. The new node
   * starts with no sort or filter builder.
   */
  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentType: Int): Query =
      Query(this, intArrayOf(componentType))

  /**
   * Array form of with: converts the boxed Array<Int> to an IntArray for the new node.
   */
  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentTypes: Array<Int>): Query =
      Query(this, componentTypes.toIntArray())

  companion object {
    // Creates the two-node chain that eval and build expect: a root holding only the DSL type
    // encoding, and above it a node holding the opcode program.
    fun query(
        code: IntArray,
    ): Query =
        Query(Query(null, intArrayOf(QueryType.DSL.encoding)), code)

    // Evaluates a pre-built query into a sequence
    fun eval(preBuiltQuery: BuiltQuery): Sequence<Entity> = eval(requireNotNull(EntityContext.getDataModel()), preBuiltQuery)

    // Runs a BuiltQuery directly against dm, without the query chain or the sort and filter
    // builders. A null result becomes an empty sequence.
    fun eval(dm: DataModel, preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val ids =
          dm.queryDSL(
              preBuiltQuery.fullList,
              preBuiltQuery.sortList,
              preBuiltQuery.filterList,
              preBuiltQuery.filterIntList,
              preBuiltQuery.filterLongList,
              preBuiltQuery.filterFloatList,
              preBuiltQuery.filterStringList)
      return if (ids == null) emptySequence() else ids.asSequence().map { id -> Entity(dm, id) }
    }

    // The initializer configures a QueryBuilder, and its build() output becomes the opcode program
    // of a new two-node query.
    fun where(initializer: QueryBuilder.() -> Unit): Query {
      val builder = QueryBuilder()
      initializer(builder)
      return query(builder.build())
    }

    // Queries
    fun has(vararg componentTypes: Int): IntArray =
        IntArray(componentTypes.size + 2).apply {
          // The layout is [opcode, count, ids...]. For example, has(5, 7) gives [HAS, 2, 5, 7],
          // and has() with no ids gives just [HAS, 0].
          this[0] = QueryOpcode.HAS.encoding
          this[1] = componentTypes.size
          System.arraycopy(componentTypes, 0, this, 2, componentTypes.size)
        }

    fun changed(vararg componentTypes: Int): IntArray =
        IntArray(componentTypes.size + 2).apply {
          // Uses the same [opcode, count, ids...] layout as has, tagged with CHANGED.
          this[0] = QueryOpcode.CHANGED.encoding
          this[1] = componentTypes.size
          System.arraycopy(componentTypes, 0, this, 2, componentTypes.size)
        }

    fun changedSince(vararg componentTypes: Int): IntArray =
        IntArray(componentTypes.size + 2).apply {
          // Uses the same layout again, tagged with CHANGED_SINCE.
          this[0] = QueryOpcode.CHANGED_SINCE.encoding
          this[1] = componentTypes.size
          System.arraycopy(componentTypes, 0, this, 2, componentTypes.size)
        }

    fun childrenOf(vararg componentTypes: Int): IntArray =
        IntArray(componentTypes.size + 2).apply {
          // Uses the same layout, tagged with CHILDREN_OF, with the count in the second slot.
          this[0] = QueryOpcode.CHILDREN_OF.encoding
          this[1] = componentTypes.size
          System.arraycopy(componentTypes, 0, this, 2, componentTypes.size)
        }

    fun hasChangedSince(vararg args: Int): IntArray =
        IntArray(args.size + 2).apply {
          // The count here covers the raw arguments, which are copied as given after the opcode
          // and count.
          this[0] = QueryOpcode.HAS_CHANGED_SINCE.encoding
          this[1] = args.size
          System.arraycopy(args, 0, this, 2, args.size)
        }

    // Places already-encoded sub-programs back to back behind an OR header. The second slot holds
    // the number of sub-programs, not their total length. Example: or(has(1), has(2)) gives [OR,
    // 2, HAS, 1, 1, HAS, 1, 2], eight entries.
    fun or(vararg items: IntArray): IntArray {
      val size = items.sumOf { it.size }
      var pos = 2 // reserve first two entries for op and size
      val program = IntArray(size + pos).apply {
        this[0] = QueryOpcode.OR.encoding
        this[1] = items.size
      }
      // Each sub-program is copied whole, and pos advances by its length, so the sub-programs
      // appear in argument order with no separators.
      items.forEach {
        System.arraycopy(it, 0, program, pos, it.size)
        pos += it.size
      }
      return program
    }

    // Uses the same layout as or, with the AND opcode, and sub-programs may nest. Example:
    // and(has(1), or(has(2), has(3))) has 2 header entries, 3 for has(1) and 8 for the or, giving
    // 13 entries.
    fun and(vararg items: IntArray): IntArray {
      val size = items.sumOf { it.size }
      var pos = 2 // reserve first two entries for op and size
      val program = IntArray(size + pos).apply {
        this[0] = QueryOpcode.AND.encoding
        this[1] = items.size
      }
      // Each sub-program is copied whole, and pos moves past it, so the count in slot 1 is the
      // only boundary information besides each sub-program's own header.
      items.forEach {
        System.arraycopy(it, 0, program, pos, it.size)
        pos += it.size
      }
      return program
    }
  }
}
