/*
 * Extension functions on Entity read two to four components, chosen by their reified types, and
 * pass them to a caller's lambda. They come in three forms: strict reads that throw,
 * null-returning reads that skip the lambda, and updates that write the components back afterward.
 * Every strict read follows the same sequence: borrow this entity's slot from the type's pool in
 * dataModel, read it with readIntoComponent, and on GetComponentException turn the attribute ID
 * into a readable name through the component's Companion metadata before rethrowing a
 * RuntimeException. Components are read strictly in parameter order, so a failure on one stops the
 * reads after it and the lambda never runs.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException

// ============================================================================
// Entity scope for multi-component access
// ============================================================================

/**
 * Reads two components at once and runs block with them.
 *
 * Reads the component data before executing block; a missing component throws.
 * Component types are inferred automatically from block parameters.
 *
 * Usage:
 *   entity.withUnit2 { grabbable: Grabbable, transform: Transform ->
 *       // Both components exist - execute logic
 *   }
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.withUnit2(
    crossinline block: (A, B) -> Unit,
): Entity {
    // Reading A before B means a failure here leaves B unread and block uncalled.
    val c1 =
        try {
          // The pool is looked up by A's class at run time, which is why A must be reified;
          // readIntoComponent turns the borrowed slot for this entity's id into the A instance
          // later passed to block, and throws GetComponentException for an attribute it cannot
          // read.
          readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
        } catch (e: GetComponentException) {
          // attributeId may be null, in which case no name lookup is tried and attrName stays
          // null.
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  // Companion is read reflectively as the static field that a Kotlin companion
                  // object becomes on A's Java class, so get(null) needs no instance; as? yields
                  // null rather than throwing when the object is not a ComponentCompanion.
                  val companion =
                      (A::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  // attributeMetaData is looked up by the failing ID and the pair's second element
                  // is taken as the attribute's name; a null at any step of the chain gives null.
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  // Reflection failures, such as a class with no Companion field, are swallowed so
                  // that the name lookup never replaces the original GetComponentException.
                  null
                }
              }
          // Example: a name of "scale" gives Attribute: "scale", while no name but ID 7 gives
          // Attribute ID: 7; when attributeId is null this text is built but never used below.
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          // With attributeId 7 named "scale" the message reads Failed to get component <A's name>
          // for entity <entity>. Error retrieving attribute: [Attribute: "scale"] from component:
          // [<A's name>]: <cause message>. With no attributeId the middle part is dropped, and a
          // null cause message becomes Unknown error.
          val msg =
              "Failed to get component ${A::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          // The GetComponentException stays attached as the cause, so its stack trace is kept.
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          // Reached only for other exceptions thrown by the read itself; the RuntimeException
          // thrown by the branch above is not caught here, because a try's catch clauses cover
          // only its try block. This message prints the class through its toString, which adds a
          // "class " prefix instead of using name.
          throw RuntimeException(
              "Failed to get component ${A::class.java} for entity ${this}",
              e,
          )
        }

    // B goes through the same read-and-rethrow sequence as A, so its error message names B's class
    // and uses B's attribute metadata.
    val c2 =
        try {
          // B's pool is reached only after A's read succeeded, and it is looked up by B's class
          // just as A's was by A's.
          readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (B::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${B::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${B::class.java} for entity ${this}",
              e,
          )
        }

    // Runs only when both reads succeed. Because block is crossinline it cannot return out of
    // withUnit2, and the components it receives are not written back.
    block(c1, c2)
    // Returning the receiver lets further calls chain on the same entity.
    return this
}

/**
 * Reads two components and returns block result.
 * Read failures are rethrown as RuntimeException.
 *
 * Usage:
 *   val height = entity.with2 { tile: Tile, transform: Transform -> tile.height }
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.with2(
    crossinline block: (A, B) -> R,
): R {
  // with2 repeats withUnit2's strict reads but hands back block's value instead of the entity.
  val c1 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (A::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                // A null name from this chain falls through to the numeric ID in attrInfo, so a
                // message is still built when a component has no metadata.
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${A::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        // Failures that are not a GetComponentException keep only the class and entity in the
        // message, with the original exception as cause.
        throw RuntimeException("Failed to get component ${A::class.java} for entity ${this}", e)
      }

  val c2 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (B::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${B::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${B::class.java} for entity ${this}",
            e,
        )
      }

  // block's result is returned unchanged, so R may be nullable or Unit; with the usage note's
  // lambda, with2 yields the tile's height.
  return block(c1, c2)
}

/**
 * Reads three components and returns block result.
 * Read failures are rethrown as RuntimeException.
 *
 * Usage:
 *   val pos = entity.with3 { tile: Tile, stone: Stone, transform: Transform -> 
 *       transform.transform.t
 *   }
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R>
    Entity.with3(crossinline block: (A, B, C) -> R): R {
  // The three reads run A, then B, then C; the first to fail throws, and the later ones are
  // skipped.
  val c1 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (A::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${A::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${A::class.java} for entity ${this}",
            e,
        )
      }

  val c2 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (B::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${B::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${B::class.java} for entity ${this}",
            e,
        )
      }

  // C is read last, so if its read throws, the already-read A and B are simply dropped.
  val c3 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(C::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (C::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                // The metadata lookup uses the failing class, so an error on C is resolved against
                // C's companion, not A's or B's.
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${C::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${C::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${C::class.java} for entity ${this}",
            e,
        )
      }

  // Each parameter's type picks its own pool, so two parameters of the same type would receive two
  // separate reads of the same slot.
  return block(c1, c2, c3)
}

/**
 * Reads four components and returns block result.
 * Read failures are rethrown as RuntimeException.
 */
inline fun <
    reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase,
    reified D : ComponentBase, R> Entity.with4(crossinline block: (A, B, C, D) -> R): R {
  // with4 extends the same pattern to a fourth type D, with one pool lookup and one read per type.
  val c1 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (A::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${A::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${A::class.java} for entity ${this}",
            e,
        )
      }

  // In with4 a failed B read also aborts the reads of C and D.
  val c2 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (B::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${B::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${B::class.java} for entity ${this}",
            e,
        )
      }

  // The catch order below puts GetComponentException before the general Exception. That order is
  // required, because the first matching clause wins and the specific branch would otherwise never
  // run.
  val c3 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(C::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (C::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        val msg =
            "Failed to get component ${C::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${C::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${C::class.java} for entity ${this}",
            e,
        )
      }

  // D's read happens only after A, B and C have all succeeded.
  val c4 =
      try {
        readIntoComponent(dataModel.getOrCreatePool(D::class).borrow(id))
      } catch (e: GetComponentException) {
        val attrName =
            e.attributeId?.let { attrId ->
              try {
                val companion =
                    (D::class.java
                            .getDeclaredField("Companion")
                            .get(null) as?
                            ComponentCompanion)
                companion?.attributeMetaData()?.get(attrId)?.second
              } catch (ex: Exception) {
                null
              }
            }
        val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
        // When an attribute ID is present, the message for D names D's Java class twice: once as
        // the failing component and once as the attribute's owner.
        val msg =
            "Failed to get component ${D::class.java.name} for entity ${this}" +
                (e.attributeId?.let {
                  ". Error retrieving attribute: [$attrInfo] from component: [${D::class.java.name}]"
                } ?: "") +
                ": ${e.message ?: "Unknown error"}"
        throw RuntimeException(msg, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${D::class.java} for entity ${this}",
            e,
        )
      }

  // with4 itself does not write the components back, so field changes made inside block are not
  // stored by this call.
  return block(c1, c2, c3, c4)
}

/**
 * Conditional execution: Only runs block if ALL components exist.
 *
 * Returns null if any component is missing.
 *
 * Usage:
 *   entity.withOrNull2 { grabbable: Grabbable, transform: Transform ->
 *       println("Both exist!")
 *   } ?: println("Missing components")
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.withOrNull2(
    crossinline block: (A, B) -> R,
): R? {
  // tryReadIntoComponent returns null when the component doesn't exist
  val typeIdA = requireNotNull(EntityContext.getComponentManager()).typeID(A::class)
  // tryReadIntoComponent needs the manager's type ID alongside the borrowed slot. A null result
  // makes ?: return null leave withOrNull2 at once, which the inline function allows, so B is
  // never looked up.
  val c1 = tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id), typeIdA) ?: return null
  // requireNotNull throws IllegalArgumentException when no component manager is set. A missing
  // manager is therefore an error here, not a missing component.
  val typeIdB = requireNotNull(EntityContext.getComponentManager()).typeID(B::class)
  val c2 = tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id), typeIdB) ?: return null
  // When R is itself nullable, a block that returns null gives the same result as a missing
  // component.
  return block(c1, c2)
}

/**
 * Conditional execution for 3 components: Only runs block if ALL components exist.
 *
 * Returns null if any component is missing.
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R>
    Entity.withOrNull3(crossinline block: (A, B, C) -> R): R? {
  // Type IDs are fetched one at a time, each just before its read, so a missing A skips the
  // manager lookups for B and C.
  val typeIdA = requireNotNull(EntityContext.getComponentManager()).typeID(A::class)
  val c1 = tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id), typeIdA) ?: return null
  val typeIdB = requireNotNull(EntityContext.getComponentManager()).typeID(B::class)
  val c2 = tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id), typeIdB) ?: return null
  val typeIdC = requireNotNull(EntityContext.getComponentManager()).typeID(C::class)
  // Unlike in the strict readers, an exception thrown by a read here propagates unwrapped, without
  // entity or attribute details added.
  val c3 = tryReadIntoComponent(dataModel.getOrCreatePool(C::class).borrow(id), typeIdC) ?: return null
  return block(c1, c2, c3)
}

/**
 * Conditional execution for 4 components: Only runs block if ALL components exist.
 *
 * Returns null if any component is missing.
 */
inline fun <
    reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase,
    reified D : ComponentBase, R> Entity.withOrNull4(crossinline block: (A, B, C, D) -> R): R? {
  // This is the same short-circuiting chain as withOrNull3, extended to D; each ?: return null
  // exits withOrNull4 without calling block.
  val typeIdA = requireNotNull(EntityContext.getComponentManager()).typeID(A::class)
  val c1 = tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id), typeIdA) ?: return null
  val typeIdB = requireNotNull(EntityContext.getComponentManager()).typeID(B::class)
  val c2 = tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id), typeIdB) ?: return null
  val typeIdC = requireNotNull(EntityContext.getComponentManager()).typeID(C::class)
  val c3 = tryReadIntoComponent(dataModel.getOrCreatePool(C::class).borrow(id), typeIdC) ?: return null
  val typeIdD = requireNotNull(EntityContext.getComponentManager()).typeID(D::class)
  val c4 = tryReadIntoComponent(dataModel.getOrCreatePool(D::class).borrow(id), typeIdD) ?: return null
  // Example: with A, B and C present but D absent, four pool lookups and four reads happen, and
  // the function returns null.
  return block(c1, c2, c3, c4)
}

/**
 * Multi-component updates: Modify 2 components and write them back.
 *
 * Reads components, applies block, writes back all changes.
 * Component types are inferred automatically from block parameters.
 *
 * Usage:
 *   entity.update2 { grabbable: Grabbable, transform: Transform ->
 *       grabbable.enabled = false
 *       transform.transform.t = newPosition
 *   }
 */
inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.update2(
    crossinline block: (A, B) -> Unit,
): Entity {
    // update2 reads exactly as withUnit2 does, so a missing component throws before block runs and
    // nothing is written.
    val c1 =
        try {
          readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (A::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${A::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${A::class.java} for entity ${this}",
              e,
          )
        }

    val c2 =
        try {
          readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (B::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${B::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          // This rethrow happens before block, so a failed B read leaves A read but unchanged and
          // unwritten.
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${B::class.java} for entity ${this}",
              e,
          )
        }

    // Changes must be made to the fields of c1 and c2, since these same objects are what is
    // written back below.
    block(c1, c2)

    // Writes happen in parameter order after block returns. If block throws, neither component is
    // written, and if writing c1 throws, c2 is not written.
    setComponent(c1)
    setComponent(c2)

    // Returns the receiver for chaining, as withUnit2 does.
    return this
}

/**
 * Multi-component updates for 3 components: Modify components and write them back.
 */
inline fun <
    reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> Entity.update3(
    crossinline block: (A, B, C) -> Unit,
): Entity {
    // update3 follows update2 with a third type C; all three reads finish before block runs.
    val c1 =
        try {
          readIntoComponent(dataModel.getOrCreatePool(A::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (A::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${A::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${A::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${A::class.java} for entity ${this}",
              e,
          )
        }

    val c2 =
        try {
          readIntoComponent(dataModel.getOrCreatePool(B::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (B::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${B::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${B::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${B::class.java} for entity ${this}",
              e,
          )
        }

    // C's read is the last gate before block, and it formats its errors the same way as A and B.
    val c3 =
        try {
          readIntoComponent(dataModel.getOrCreatePool(C::class).borrow(id))
        } catch (e: GetComponentException) {
          val attrName =
              e.attributeId?.let { attrId ->
                try {
                  val companion =
                      (C::class.java
                              .getDeclaredField("Companion")
                              .get(null) as?
                              ComponentCompanion)
                  companion?.attributeMetaData()?.get(attrId)?.second
                } catch (ex: Exception) {
                  null
                }
              }
          val attrInfo = attrName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
          val msg =
              "Failed to get component ${C::class.java.name} for entity ${this}" +
                  (e.attributeId?.let {
                    ". Error retrieving attribute: [$attrInfo] from component: [${C::class.java.name}]"
                  } ?: "") +
                  ": ${e.message ?: "Unknown error"}"
          throw RuntimeException(msg, e)
        } catch (e: Exception) {
          throw RuntimeException(
              "Failed to get component ${C::class.java} for entity ${this}",
              e,
          )
        }

    // Runs once with all three components; a failure in any read above means neither this call nor
    // the writes are reached.
    block(c1, c2, c3)

    // Write-back order is A, B, C. Each setComponent is a separate call, and nothing here undoes
    // an earlier write if a later one throws.
    setComponent(c1)
    setComponent(c2)
    setComponent(c3)

    // Returning the entity allows further calls on it to chain.
    return this
}
