package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException

/** Updates the component of type T on the entity using a builder block. */
public inline fun <reified T : ComponentBase> Entity.update(block: T.() -> Unit): Entity {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val failure = "Failed to get component ${T::class.java.name} for entity $this"
        // When the exception carries an attribute id, the message names that attribute; otherwise
        // only the exception's own message is added.
        val errorMessage =
            e.attributeId?.let { attrId ->
              val attributeName =
                  try {
                    // Reflection on the static Companion field; any failure here falls back to
                    // reporting the numeric attribute id.
                    val metaData = (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)?.attributeMetaData()
                    metaData?.get(attrId)?.second
                  } catch (ex: Exception) {
                    null
                  }
              val attrIdentifier = if (attributeName != null) "Attribute: \"$attributeName\"" else "Attribute ID: ${e.attributeId}"
              "$failure. Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
            } ?: "$failure: ${e.message ?: "Unknown error"}"
        throw RuntimeException(
            errorMessage,
            e,
        )
      } catch (e: Exception) {
        // Catch clauses only guard the try body, so the RuntimeException thrown from the clause
        // above is not re-wrapped here.
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }
  component.block()
  // Changes made by block reach the entity only through this write-back.
  setComponent(component)
  return this
}

/**
 * Updates the component of type T on the entity using a builder block if it exists. If the
 * component doesn't exist, this is a no-op.
 *
 * @return true if the component was present and updated, false otherwise.
 */
public inline fun <reified T : ComponentBase> Entity.updateIfPresent(block: T.() -> Unit): Boolean {
  // A missing component manager throws before anything is read; the type id lets the read report
  // absence instead of throwing.
  val typeID =
      requireNotNull(EntityContext.getComponentManager()).typeID(T::class)
  // Null means the entity has no T: block is not run, nothing is written, and false is returned.
  val component =
      tryReadIntoComponent(
              dataModel.getOrCreatePool(T::class).borrow(id),
              typeID,
          )
          ?.apply(block)
          ?: return false
  setComponent(component)
  return true
}

/**
 * Executes a block with the entity's component of type T as the receiver, without writing the
 * component back.
 *
 * @return The entity itself.
 */
@JvmName("withUnit1")
public inline fun <reified T : ComponentBase> Entity.with(block: T.() -> Unit): Entity {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val failure = "Failed to get component ${T::class.java.name} for entity $this"
        val errorMessage =
            e.attributeId?.let { attrId ->
              val attributeName =
                  try {
                    val metaData = (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)?.attributeMetaData()
                    metaData?.get(attrId)?.second
                  } catch (ex: Exception) {
                    null
                  }
              val attrIdentifier = if (attributeName != null) "Attribute: \"$attributeName\"" else "Attribute ID: ${e.attributeId}"
              "$failure. Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
            } ?: "$failure: ${e.message ?: "Unknown error"}"
        throw RuntimeException(
            errorMessage,
            e,
        )
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }
  // No setComponent follows, so edits made inside block are not written back by this call.
  component.block()
  return this
}

/**
 * Executes a block with read-only access to the entity's component of type T.
 *
 * @param block The block to execute, with the component as the receiver (`this`).
 * @return The result of the block's execution.
 */
@JvmName("with1")
public inline fun <reified T : ComponentBase, R> Entity.with(block: T.() -> R): R {
  val component =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val failure = "Failed to get component ${T::class.java.name} for entity $this"
        val errorMessage =
            e.attributeId?.let { attrId ->
              val attributeName =
                  try {
                    val metaData = (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)?.attributeMetaData()
                    metaData?.get(attrId)?.second
                  } catch (ex: Exception) {
                    null
                  }
              val attrIdentifier = if (attributeName != null) "Attribute: \"$attributeName\"" else "Attribute ID: ${e.attributeId}"
              "$failure. Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
            } ?: "$failure: ${e.message ?: "Unknown error"}"
        throw RuntimeException(
            errorMessage,
            e,
        )
      } catch (e: Exception) {
        // Same wrapping as above; every read failure surfaces as a RuntimeException carrying the
        // entity.
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }
  return component.block()
}

/** Executes a block with read-only access to the entity's component of type T if it exists. */
@JvmName("withOrNull1")
public inline fun <reified T : ComponentBase, R> Entity.withOrNull(block: T.() -> R): R? {
  val typeID =
      requireNotNull(EntityContext.getComponentManager()).typeID(T::class)
  // Absence gives null without running block, so a null result is ambiguous when block itself can
  // return null.
  val component =
      tryReadIntoComponent(
          dataModel.getOrCreatePool(T::class).borrow(id),
          typeID,
      )
          ?: return null
  return component.block()
}

/** Updates a component on the entity by applying a transformation function. */
public inline fun <reified T : ComponentBase> Entity.modify(transform: T.() -> T): Entity {
  val currentComponent =
      try {
        readIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id))
      } catch (e: GetComponentException) {
        val failure = "Failed to get component ${T::class.java.name} for entity $this"
        val errorMessage =
            e.attributeId?.let { attrId ->
              val attributeName =
                  try {
                    val metaData = (T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)?.attributeMetaData()
                    metaData?.get(attrId)?.second
                  } catch (ex: Exception) {
                    null
                  }
              val attrIdentifier = if (attributeName != null) "Attribute: \"$attributeName\"" else "Attribute ID: ${e.attributeId}"
              "$failure. Error retrieving attribute: [$attrIdentifier] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
            } ?: "$failure: ${e.message ?: "Unknown error"}"
        throw RuntimeException(
            errorMessage,
            e,
        )
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
      }
  // Whatever transform returns is written, whether it is currentComponent or a new instance.
  val updatedComponent = currentComponent.transform()
  setComponent(updatedComponent)
  return this
}

/**
 * Updates the component of type T on the entity by applying a transformation function if it exists.
 * If the component doesn't exist, this is a no-op.
 *
 * @return true if the component was present and updated, false otherwise.
 */
public inline fun <reified T : ComponentBase> Entity.modifyIfPresent(
    transform: T.() -> T
): Boolean {
  val typeID =
      requireNotNull(EntityContext.getComponentManager()).typeID(T::class)
  // No T on the entity means transform is skipped and nothing is written.
  val currentComponent =
      tryReadIntoComponent(
          dataModel.getOrCreatePool(T::class).borrow(id),
          typeID,
      )
          ?: return false
  val updatedComponent = currentComponent.transform()
  setComponent(updatedComponent)
  return true
}
