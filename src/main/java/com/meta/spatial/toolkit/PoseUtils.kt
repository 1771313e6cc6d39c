package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import kotlin.math.abs

// Scale components at or below this magnitude are treated as degenerate.
private const val DEGENERATE_AXIS = 1e-8f

/**
 * Computes the pose of a child pose relative to a given parent entity's coordinate system.
 *
 * @param parent The entity representing the parent transform coordinate system
 * @param child The absolute pose to express in the parent's coordinate system
 * @return The child's pose expressed in the parent's transform coordinate system
 */
fun getRelativePose(parent: Entity, child: Pose): Pose {
  // The relative pose is the inverse of the parent's world pose composed with the child's world
  // pose.
  return getAbsoluteTransform(parent).inverse().compose(child)
}

/**
 * Computes the pose of a child pose relative to a given parent pose.
 *
 * @param parent The pose representing the parent coordinate system
 * @param child The pose to express in the parent's coordinate system
 * @return The child's pose expressed in the parent's coordinate system
 */
fun getRelativePose(parent: Pose, child: Pose): Pose {
  return parent.inverse().compose(child)
}

/**
 * Computes the pose of a child entity relative to a given parent entity's coordinate system.
 *
 * This is a convenience overload that internally:
 * 1. Computes the parent's absolute (root-space) transform using [getAbsoluteTransform]
 * 2. Computes the child's absolute transform using [getAbsoluteTransform]
 * 3. Calls [getRelativePose] with both absolute transforms to determine the relative pose
 *
 * This is useful when you have entity references but not their absolute poses.
 * Use this when you need the pose of one entity relative to another (e.g., for parenting or hierarchical transforms).
 *
 * @param parent The entity representing the parent transform coordinate system
 * @param child The entity whose relative pose should be calculated
 * @return The child's pose expressed in the parent's transform coordinate system
 */
fun getRelativePose(parent: Entity, child: Entity): Pose {
  return getRelativePose(getAbsoluteTransform(parent), getAbsoluteTransform(child))
}

/**
 * Reparents a child entity to a new parent while preserving the child's world pose.
 *
 * This function:
 * 1. Computes the child's pose relative to the parent
 * 2. Updates the child's Transform component with this relative pose
 * 3. Sets the child's TransformParent component to the new parent
 *
 * This effectively moves the child to the parent's coordinate system without changing
 * the child's world position in space.
 *
 * @param parent The new parent entity
 * @param child The entity to be reparented
 */
fun reparentChildInWorldCoordinates(parent: Entity, child: Entity) {
  // This must run before the TransformParent is replaced, because the child's absolute pose is
  // read through its current parent chain. Computing it afterwards would fold in the new parent
  // twice.
  val trans = getRelativePose(parent, child)
  child.setComponent(Transform(trans))
  // The Transform is set before the parent is switched, so the child holds its new local pose by
  // the time it hangs under the new parent.
  child.setComponent(TransformParent(parent))
}

/**
 * Computes the absolute (global/world space) pose of an entity by resolving its Transform component
 * and traversing up the entity hierarchy through TransformParent components.
 *
 * This function walks up the parent chain, accumulating transforms at each level until
 * reaching the root of the hierarchy (an entity without a TransformParent component).
 *
 * @param entity The entity whose absolute pose should be retrieved
 * @return The absolute pose in world space, or an identity pose if the entity is null
 */
fun getAbsoluteTransform(entity: Entity): Pose {
  var e = entity
  // A null entity resolves to the identity pose rather than failing on a missing component.
  if (entity == Entity.nullEntity()) {
    return Pose()
  }
  val transform: Transform = entity.getComponent()
  // The walk ends at the first entity without a TransformParent, or at a TransformParent that
  // points to the null entity.
  while (e.hasComponent<TransformParent>()) {
    val parent: TransformParent = e.getComponent()
    e = parent.entity
    if (e != Entity.nullEntity()) {
      val parentTrans: Transform = e.getComponent()
      // If the TransformParent has a nodeName or nodeIndex, resolve it to the
      // actual node transform from the entity's SceneObject.
      val nodeResolved = resolveNodeTransform(e, parent)
      // Only the node's translation is stretched by the parent's scale. The node's own scale, the
      // second element of the pair, is not used on this path.
      val scaledNodePose =
          nodeResolved?.first?.let { nodePose ->
            // Account for the parent entity's scale to get the correct world position.
            val nodeScale = e.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
            Pose(
                Vector3(nodePose.t.x * nodeScale.x, nodePose.t.y * nodeScale.y, nodePose.t.z * nodeScale.z),
                nodePose.q,
            )
          }
      transform.transform =
          if (scaledNodePose != null) {
            // Use the node transform as an additional level between the parent and the child.
            parentTrans.transform.compose(scaledNodePose).compose(transform.transform)
          } else {
            parentTrans.transform.compose(transform.transform)
          }
    } else {
      break
    }
  }
  return transform.transform
}

/** The entity's absolute pose, as [getAbsoluteTransform] computes it. */
@JvmName("getEntityAbsoluteTransform")
fun Entity.getAbsoluteTransform(): Pose = getAbsoluteTransform(this)

/**
 * Resolves a node name or node index from a TransformParent into the node's global pose and scale.
 * Returns null if no node is referenced, the entity doesn't have a SceneObject, or the node cannot
 * be found.
 */
private fun resolveNodeTransform(parentEntity: Entity, parentRef: TransformParent): Pair<Pose, Vector3>? {
  val nodeName = parentRef.nodeName
  val nodeIndex = parentRef.nodeIndex
  // An empty name together with a negative index means no node is referenced. When both are set,
  // the name takes precedence.
  if (nodeName.isEmpty() && nodeIndex < 0) {
    return null // No node reference — use the raw entity transform.
  }
  val systemManager = EntityContext.getSystemManager()
  val sceneObjectSystem = systemManager?.tryFindSystem<SceneObjectSystem>() ?: return null
  val sceneObjectFuture = sceneObjectSystem.getSceneObject(parentEntity) ?: return null
  // getNow does not block. If the scene object has not finished loading, this returns null and the
  // caller falls back to the plain entity transform.
  val sceneObject = sceneObjectFuture.getNow(null) ?: return null
  val nodeMatrix =
      if (nodeName.isNotEmpty()) {
        sceneObject.getNodeGlobalMatrix(nodeName)
      } else {
        sceneObject.getNodeGlobalMatrix(nodeIndex)
      } ?: return null

  // Decompose the 4x4 node matrix into Pose + Vector3 (scale).
  return decomposeNodeMatrix(nodeMatrix)
}

/**
 * Decomposes a Matrix44 into a Pose (position + quaternion) and a Vector3 (scale).
 * The Z component of the translation is negated.
 */
private fun decomposeNodeMatrix(matrix: Matrix44): Pair<Pose, Vector3> {
  // new_Tx = tx, new_Ty = ty, new_Tz = -tz
  val position = Vector3(matrix.m30, matrix.m31, -matrix.m32)
  val col0 = Vector3(matrix.m00, matrix.m01, matrix.m02)
  val col1 = Vector3(matrix.m10, matrix.m11, matrix.m12)
  val col2 = Vector3(matrix.m20, matrix.m21, matrix.m22)

  // Check for reflection: if the determinant of the basis is negative, negate the X scale so
  // that the normalized columns form a proper rotation.
  val cross = col1.cross(col2)
  // This is the scalar triple product col0 · (col1 × col2). For example, columns (2,0,0), (0,3,0)
  // and (0,0,4) give a determinant of 24, a scale of (2,3,4) and an identity rotation.
  val det = col0.x * cross.x + col0.y * cross.y + col0.z * cross.z
  val negCol0 = det < 0.0f

  // A reflection is absorbed into the X scale. For example, col0 = (-2,0,0) with the other columns
  // as unit axes gives a scale of (-2,1,1), and n0 becomes (1,0,0).
  val cmp0 = if (negCol0) -col0.length() else col0.length()
  val cmp1 = col1.length()
  val cmp2 = col2.length()
  val scale = Vector3(cmp0, cmp1, cmp2)

  // If any scale component is near zero, skip quaternion extraction.
  if (minOf(abs(cmp0), abs(cmp1), abs(cmp2)) <= DEGENERATE_AXIS) {
    // Normalizing below would divide by a near-zero length, so the identity quaternion is returned
    // with w first, matching the constructor used below.
    return Pair(Pose(position, Quaternion(1f, 0f, 0f, 0f)), scale)
  }

  val n0 = Vector3(col0.x / cmp0, col0.y / cmp0, col0.z / cmp0)
  val n1 = Vector3(col1.x / cmp1, col1.y / cmp1, col1.z / cmp1)
  val n2 = Vector3(col2.x / cmp2, col2.y / cmp2, col2.z / cmp2)
  // The normalized columns are passed as the rows of the rotation matrix.
  // Negating X and Y of the quaternion mirrors the rotation across the Z axis.
  val raw =
      Quaternion.fromRotationMatrix(
          arrayOf(
              floatArrayOf(n0.x, n0.y, n0.z),
              floatArrayOf(n1.x, n1.y, n1.z),
              floatArrayOf(n2.x, n2.y, n2.z),
          )
      )
  // Sheared or non-orthogonal columns yield a non-unit quaternion, and normalizing keeps the
  // result usable as a rotation.
  val q = raw.normalize()
  val quaternion = Quaternion(q.w, -q.x, -q.y, q.z)
  return Pair(Pose(position, quaternion), scale)
}

/**
 * Computes the absolute (global/world space) pose and scale of an entity by resolving its Transform
 * and Scale components and traversing up the entity hierarchy through TransformParent components.
 *
 * The scale propagation depends on whether [TickTransformSystem.applyScale] is enabled:
 * - **Enabled:** Full hierarchical scale propagation — each parent's scale affects its child's
 *   position and accumulated scale.
 * - **Disabled:** The pose is computed by [getAbsoluteTransform] and the returned scale is the
 *   entity's own local scale (no inherited parent scale accumulation).
 *
 * @param entity The entity whose absolute pose and scale should be retrieved
 * @return A Pair of the absolute pose in world space (or identity pose if the entity is null), and
 *   the absolute scale
 */
fun getAbsoluteScaledTransform(entity: Entity): Pair<Pose, Vector3> {
  return getAbsoluteScaledTransform(entity, isScaleHierarchyApplied())
}

/**
 * Returns true if [TickTransformSystem.applyScale] is enabled, which causes full hierarchical
 * scale propagation (parent scale affects child scale and position). Returns `false` when no
 * [TickTransformSystem] is available.
 */
internal fun isScaleHierarchyApplied(): Boolean {
  val systemManager = EntityContext.getSystemManager()
  val tickTransformSystem = systemManager?.tryFindSystem<TickTransformSystem>()
  // This returns false both when there is no system manager and when no TickTransformSystem is
  // registered.
  return tickTransformSystem?.applyScale ?: false
}

/**
 * Computes the absolute (global/world space) pose and scale of an entity by resolving its Transform
 * and Scale components and traversing up the entity hierarchy through TransformParent components.
 *
 * This overload accepts an explicit [applyScale] flag so callers that hold a reference to the
 * [TickTransformSystem] can pass their local [TickTransformSystem.applyScale] value directly,
 * avoiding the [EntityContext] lookup of [isScaleHierarchyApplied].
 *
 * The scale propagation depends on [applyScale]:
 * - **`true`:** Full hierarchical scale propagation — each parent's scale affects its child's
 *   position and accumulated scale.
 * - **`false`:** The pose is computed by [getAbsoluteTransform] and the returned scale is the
 *   entity's own local scale (no inherited parent scale accumulation).
 *
 * @param entity The entity whose absolute pose and scale should be retrieved
 * @param applyScale When true, enables full hierarchical scale propagation
 * @return A Pair of the absolute pose in world space (or identity pose if the entity is null), and
 *   the absolute scale
 */
fun getAbsoluteScaledTransform(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3> {
  // This branch returns before the null check, because the scaled composition handles the null
  // entity itself.
  if (applyScale) {
    return composeScaledWorldTransform(entity)
  }

  if (entity == Entity.nullEntity()) {
    return Pair(Pose(), Vector3(1f, 1f, 1f))
  }
  val scale: Scale? = entity.tryGetComponent<Scale>()
  val entityScale = scale?.scale ?: Vector3(1f, 1f, 1f)
  // Here the pose carries no parent scale on the child's translation. The returned scale is only
  // the entity's own scale.
  return Pair(getAbsoluteTransform(entity), entityScale)
}

/**
 * Full hierarchical world-space transform composition: each parent's scale affects its child's
 * position and accumulated scale.
 */
private fun composeScaledWorldTransform(entity: Entity): Pair<Pose, Vector3> {
  var e = entity
  if (entity == Entity.nullEntity()) {
    return Pair(Pose(), Vector3(1f, 1f, 1f))
  }
  val transform: Transform? = e.tryGetComponent<Transform>()
  // Unlike getAbsoluteTransform, a missing Transform or Scale defaults to the identity pose or
  // unit scale instead of being required.
  var transformOut = transform?.transform ?: Pose()
  val scale: Scale? = e.tryGetComponent<Scale>()
  var finalScale = scale?.scale ?: Vector3(1f, 1f, 1f)

  var parent: TransformParent? = null
  do {
    parent = e.tryGetComponent<TransformParent>()
    if (parent != null) {
      e = parent.entity
      if (e != Entity.nullEntity()) {
        val parentTransform: Transform? = e.tryGetComponent<Transform>()
        var parentTransformOut = parentTransform?.transform ?: Pose()
        val parentScale: Scale? = e.tryGetComponent<Scale>()
        var parentFinalScale = parentScale?.scale ?: Vector3(1f, 1f, 1f)

        // If the TransformParent has a nodeName or nodeIndex, resolve it to the
        // actual node transform from the entity's SceneObject.
        val nodeResolved = resolveNodeTransform(e, parent)
        if (nodeResolved != null) {
          val (nodePose, nodeScale) = nodeResolved
          // The node translation is scaled by the parent's scale. The node's scale is then folded
          // into the parent's scale so the child's translation and scale pick up both.
          val scaledNodePos = Vector3(parentFinalScale.x * nodePose.t.x, parentFinalScale.y * nodePose.t.y, parentFinalScale.z * nodePose.t.z)
          parentTransformOut = parentTransformOut.compose(Pose(scaledNodePos, nodePose.q))
          parentFinalScale = Vector3(parentFinalScale.x * nodeScale.x, parentFinalScale.y * nodeScale.y, parentFinalScale.z * nodeScale.z)
        }
        // Scale the child's position by the parent's scale.
        val scaledPose = Pose(Vector3(parentFinalScale.x * transformOut.t.x, parentFinalScale.y * transformOut.t.y, parentFinalScale.z * transformOut.t.z), transformOut.q)

        // Then compose the current level with the extended transform
        transformOut = parentTransformOut.compose(scaledPose)

        // Apply the parent scales to effective scales
        finalScale = Vector3(finalScale.x * parentFinalScale.x, finalScale.y * parentFinalScale.y, finalScale.z * parentFinalScale.z)
      } else {
        break
      }
    }
  } while (parent != null)

  // The loop exits when an entity has no TransformParent, or through the break when the parent is
  // the null entity.
  return Pair(transformOut, finalScale)
}
