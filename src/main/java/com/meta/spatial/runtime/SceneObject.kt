/*
 * SceneObject wraps a native scene object, identified by a long handle, and forwards mesh,
 * transform, visibility and input calls to native functions on that handle. The handle stays 0
 * until nativeCreate runs, either in the mesh-taking constructor or in the first setSceneMesh
 * call, and destroyInternal resets it to 0. Pointer and button events fan out to listeners held in
 * a map keyed by ids from addInputListener. Materials are fetched from native once and cached, and
 * the cache is cleared whenever the mesh changes or the object is destroyed. The companion object
 * validates flat float arrays before pushing transforms for many objects in one native call.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
open class SceneObject {
  /**
   * Static helpers here take handles from many SceneObjects and send all their node transforms in
   * one native call; bit masks are built from the TRANSFORM_* flags below.
   */
  @DoNotStripNative
  companion object {
    /**
     * Flag indicating that all transform components (translation, rotation and scale) should be
     * updated.
     */
    @JvmField val TRANSFORM_ALL: Int = 3 or 4

    /** Flag indicating that only the translation component should be updated. */
    @JvmField val TRANSFORM_TRANSLATION: Int = 1

    /** Flag indicating that only the rotation component should be updated. */
    @JvmField val TRANSFORM_ROTATION: Int = 2

    /** Flag indicating that both translation and rotation components should be updated. */
    @JvmField val TRANSFORM_TRANSLATION_ROTATION: Int = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION

    /** Flag indicating that only the scale component should be updated. */
    @JvmField val TRANSFORM_SCALE: Int = 4

    /** Flag requesting that unspecified transform components be reset. */
    @JvmField val TRANSFORM_RESET_UNSPECIFIED: Int = 8

    /**
     * Batch-set transforms across multiple SceneObjects in a single JNI call.
     *
     * The transforms array holds the data for all nodes of all objects, with the same per-node layout
     * as [setLocalNodeTransformsBatch].
     *
     * @param sceneObjects Array of SceneObject instances to modify.
     * @param transforms Flat array of transform data for all nodes of all objects.
     * @param components Bit mask specifying which components to update.
     */
    fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION,
    ) {
      // An empty array returns before any validation, so even components == 0 is not rejected in
      // that case.
      if (sceneObjects.isEmpty()) return
      require(components != 0) { "At least one component flag must be set" }
      // Each set bit adds its float count, for example TRANSFORM_TRANSLATION_ROTATION (3) gives 3
      // + 4 = 7 floats and TRANSFORM_ALL (7) gives 10.
      val floatsPerNode = countFloatsPerNode(components)
      // Objects with no mesh count as zero nodes; two objects with 5 and 3 nodes under the default
      // mask need 8 × 7 = 56 floats.
      val totalNodes = sceneObjects.sumOf { it.mesh?.nodeCount ?: 0 }
      val expectedSize = totalNodes * floatsPerNode
      require(transforms.size == expectedSize) {
        "transforms array size mismatch: expected $expectedSize floats " +
            "($floatsPerNode per node for $totalNodes total nodes across " +
            "${sceneObjects.size} objects), got ${transforms.size}"
      }
      // Handles are taken in the same order as sceneObjects, so the native side reads each
      // object's node block from transforms in that order.
      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }
      nativeSetLocalNodeTransformsBatchMultiObject(handles, transforms, components)
    }

    /**
     * Batch-set transforms for specific nodes across multiple SceneObjects in a single JNI call.
     *
     * Unlike [setLocalNodeTransformsBatch] which updates all nodes, this method only updates the
     * specified node indices for each object. The transforms layout per object per node is the same as
     * [setLocalNodeTransformsBatch].
     *
     * @param sceneObjects Array of SceneObject instances to modify.
     * @param nodes Array of node indices to update.
     * @param transforms Flat array of transform data. Layout: for each object, for each node in
     *   [nodes], the transform components specified by [components].
     * @param components Bit mask specifying which components to update.
     */
    fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int = TRANSFORM_TRANSLATION_ROTATION,
    ) {
      // Returns silently when there are no objects or no node indices.
      if (sceneObjects.isEmpty() || nodes.isEmpty()) return
      require(components != 0) { "At least one component flag must be set" }
      val floatsPerNode = countFloatsPerNode(components)
      // The same node index list applies to every object, with the data grouped object by object;
      // 2 objects × 3 nodes × 7 floats = 42.
      val expectedSize = sceneObjects.size * nodes.size * floatsPerNode
      require(transforms.size == expectedSize) {
        "transforms array size mismatch: expected $expectedSize floats " +
            "($floatsPerNode per node × ${nodes.size} nodes × ${sceneObjects.size} objects), " +
            "got ${transforms.size}"
      }
      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }
      nativeSetLocalNodeTransformsBatchMultiObjectSparse(
          handles,
          nodes,
          transforms,
          components,
      )
    }

    /**
     * Counts floats per node from the mask: translation adds 3, rotation 4, scale 3;
     * TRANSFORM_RESET_UNSPECIFIED (8) adds nothing, so a mask of 8 alone gives 0 and passes the
     * non-zero check.
     */
    private fun countFloatsPerNode(components: Int): Int {
      var count = 0
      if (components and TRANSFORM_TRANSLATION != 0) count += 3
      if (components and TRANSFORM_ROTATION != 0) count += 4
      if (components and TRANSFORM_SCALE != 0) count += 3
      return count
    }

    /**
     * Takes one handle per object and the flat transform array checked by the caller.
     */
    private external fun nativeSetLocalNodeTransformsBatchMultiObject(
        sceneObjects: LongArray,
        transforms: FloatArray,
        components: Int,
    )

    /**
     * Like the dense variant but also takes the shared node index list.
     */
    private external fun nativeSetLocalNodeTransformsBatchMultiObjectSparse(
        sceneObjects: LongArray,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int,
    )
  }

  /** Cached materials list, populated lazily on first access. */
  private var _materials: List<SceneMaterial>? = null
  /**
   * Set once the native material list has been fetched, so the getter does not query native again;
   * cleared together with _materials whenever the mesh changes.
   */
  private var _materialsPopulated: Boolean = false

  /**
   * This constructor creates no native object and does not register with the scene; handle stays 0
   * until setSceneMesh is called.
   */
  constructor(scene: Scene, entity: Entity? = null) {
    this.scene = scene
    this.entity = entity
  }

  constructor(scene: Scene, mesh: SceneMesh, name: String, entity: Entity? = null) {
    this.scene = scene
    this.mesh = mesh
    this.entity = entity
    // An absent entity is sent as id 0.
    handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0, name)
    _materials = null
    _materialsPopulated = false
    // Registering with the scene makes destroy() go through scene.destroyObject instead of
    // releasing the handle directly.
    scene.addObject(this)
  }

  fun fireInteractivityEvent(eventKey: String) {
    // Does nothing if this object or its scene has no native handle yet.
    if (handle == 0L || scene.handle == 0L) return
    nativeFireInteractivityEvent(scene.handle, handle, entity?.id ?: 0, eventKey)
  }

  /**
   * Creates the native object on first use, otherwise swaps the mesh on the existing handle so the
   * handle value is kept.
   */
  open fun setSceneMesh(mesh: SceneMesh, name: String) {
    this.mesh = mesh
    if (handle == 0L) {
      handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0, name)
    } else {
      nativeSetMesh(scene.handle, handle, mesh.handle)
    }
    // The cached materials belonged to the previous mesh, so the cache is reset to be fetched
    // again on the next access.
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  /**
   * Every registered listener is told, in the HashMap's iteration order, which is not insertion
   * order.
   */
  open fun stopInput(sourceOfInput: Entity, downTime: Long) {
    inputListeners.forEach { (_, inputListener) ->
      inputListener.stopInput(this, sourceOfInput, downTime)
    }
  }

  /**
   * Listeners first receive the raw event, and afterwards it is turned into the hover and click
   * callbacks below.
   */
  open fun onPointerEvent(
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int = SemanticType.Unknown.id,
  ) {
    inputListeners.forEach { (_, inputListener) ->
      inputListener.onPointerEvent(
          this,
          hitInfo,
          type,
          sourceOfInput,
          scrollInfo,
          semanticType,
      )
    }
    // Hover and unhover are only passed on for Select or Grab semantics; for example, a Hover with
    // semantic Unknown reaches listeners through onPointerEvent only.
    if (type == PointerEventType.Hover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStart(sourceOfInput)
      }
    } else if (type == PointerEventType.Unhover.id) {
      if (semanticType == SemanticType.Select.id || semanticType == SemanticType.Grab.id) {
        onHoverStop(sourceOfInput)
      }
    } else if (type == PointerEventType.Select.id) {
      // Press and release produce onClickDown and onClick only under Select semantics, so a Grab
      // release never calls onClick.
      if (semanticType == SemanticType.Select.id) {
        onClickDown(hitInfo, sourceOfInput)
      }
    } else if (type == PointerEventType.Unselect.id) {
      if (semanticType == SemanticType.Select.id) {
        onClick(hitInfo, sourceOfInput)
      }
    }
  }

  open fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // map is eager, so every listener's onInput runs even after one returns true; the result is
    // true if any of them returned true, and false with no listeners.
    return inputListeners
        .map { (_, inputListener) ->
          inputListener.onInput(this, hitInfo, sourceOfInput, changed, buttonState, downTime)
        }
        .any { it }
  }

  /**
   * Unlike onClick, this is not open, so subclasses cannot override it.
   */
  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    inputListeners.forEach { (_, inputListener) ->
      inputListener.onClickDown(this, hitInfo, sourceOfInput)
    }
  }

  open fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    inputListeners.forEach { (_, inputListener) -> inputListener.onClick(this, hitInfo, sourceOfInput) }
  }

  open fun onHoverStart(sourceOfInput: Entity) {
    inputListeners.forEach { (_, inputListener) -> inputListener.onHoverStart(this, sourceOfInput) }
  }

  open fun onHoverStop(sourceOfInput: Entity) {
    inputListeners.forEach { (_, inputListener) -> inputListener.onHoverStop(this, sourceOfInput) }
  }

  /**
   * Empty by default; subclasses may override it.
   */
  open fun resolveInput() {}

  /**
   * Callback invoked when the object is dragged.
   *
   * By default, this iterates over all registered InputListeners and calls their onDragMove
   * methods.
   *
   * @param hitInfo The HitInfo object containing details about the interaction.
   * @param sourceOfInput The Entity that originated the input event.
   * @param buttonState The current state of the buttons on the input device.
   */
  open fun onDragMove(hitInfo: HitInfo, sourceOfInput: Entity, buttonState: Int) {
    // Like the other callbacks, it is sent to all listeners regardless of what any one of them
    // does.
    inputListeners.forEach { (_, inputListener) ->
      inputListener.onDragMove(this, hitInfo, sourceOfInput, buttonState)
    }
  }

  /**
   * Keys are the ids returned by addInputListener.
   */
  protected var inputListeners: HashMap<Long, InputListener> = HashMap()
  /**
   * Next id to hand out; it only grows, so ids are never reused after removal.
   */
  protected var listenerID: Long = 0

  /** The scene instance. */
  protected var scene: Scene

  /** The object's entity. */
  val entity: Entity?

  /** The SceneMesh of this object, used by the runtime for rendering. */
  var mesh: SceneMesh? = null

  /** The handle to the native scene object. */
  var handle = 0L
    /**
     * Only nativeCreate sets a non-zero value and only destroyInternal sets it back to 0.
     */
    private set

  /** Returns an array of materials used by the SceneObject, if any. */
  val materials: List<SceneMaterial>?
    get() {
      // While the handle is 0 or there is no mesh, nothing is fetched and the flag stays false, so
      // a later access tries again and returns null until then.
      if (!_materialsPopulated && handle != 0L && mesh != null) {
        val nativeMaterials = nativePopulateMaterialsLazy(scene.handle, handle)
        // Each native material handle is wrapped in its own SceneMaterial, in the order native
        // returned them.
        _materials = nativeMaterials.map { SceneMaterial(it) }
        _materialsPopulated = true
      }
      return _materials
    }

  /**
   * Return the index of a node in this mesh. Returns the index of the node with this name, -1 if
   * not found.
   *
   * See also getNodeGlobalMatrix to get the transformation matrix for this node.
   */
  fun getNodeIndex(name: String): Int {
    // Returns -1 both when there is no mesh and when the mesh has no node with that name.
    return mesh?.getNodeIndex(name) ?: -1
  }

  /**
   * Get the global transformation matrix for a specific node in this object.
   *
   * This method returns a 4x4 matrix that can be used to transform a point from local to world
   * space.
   */
  fun getNodeGlobalMatrix(index: Int): Matrix44? {
    // Returns null for an uncreated object or a negative index; indices beyond the node count are
    // not checked here.
    if (handle == 0L || index < 0) {
      return null
    }
    return nativeGetNodeGlobalMatrix(handle, index)
  }

  /**
   * Get the global transformation matrix for a node by name.
   *
   * This method returns a 4x4 matrix that can be used to transform a point from local to world
   * space.
   */
  fun getNodeGlobalMatrix(name: String): Matrix44? {
    // A name that resolves to -1 returns null without calling native.
    val index = getNodeIndex(name)
    if (index < 0) return null
    return getNodeGlobalMatrix(index)
  }

  /**
   * Update the local transform of a node in the SceneObject, such that the object's transform is
   * set to the given pose.
   */
  fun updateNodeLocalPoseToObjectPose(node: Int, pose: Pose) {
    // The quaternion goes to native in x, y, z, w order.
    nativeUpdateNodeLocalTransformToObjectTransform(
      handle,
      node,
      pose.t.x,
      pose.t.y,
      pose.t.z,
      pose.q.x,
      pose.q.y,
      pose.q.z,
      pose.q.w,
    )
  }

  /**
   * Empty hook, called by setIsVisible after the native visibility change.
   */
  internal open fun onVisibilityChanged(isVisible: Boolean) {}

  fun setPosition(x: Float, y: Float, z: Float) {
    nativeSetPosition(handle, x, y, z)
  }

  fun setPosition(position: Vector3) {
    nativeSetPosition(handle, position.x, position.y, position.z)
  }

  /**
   * Angles are given in degrees and sent as radians, for example pitch 90 becomes about 1.5708.
   */
  fun setRotation(pitch: Float, yaw: Float, roll: Float) {
    nativeSetRotation(
      handle,
      MathUtils.Deg2Rad(pitch),
      MathUtils.Deg2Rad(yaw),
      MathUtils.Deg2Rad(roll),
    )
  }

  /**
   * Components are passed straight through.
   */
  fun setRotationQuat(x: Float, y: Float, z: Float, w: Float) {
    nativeSetRotationQuat(handle, x, y, z, w)
  }

  fun setRotationQuat(quat: Quaternion) {
    nativeSetRotationQuat(handle, quat.x, quat.y, quat.z, quat.w)
  }

  /**
   * Open so subclasses can change how scale is applied.
   */
  open fun setScale(scale: Vector3) {
    nativeSetScale(handle, scale.x, scale.y, scale.z)
  }

  /** Internal method to set only the footprint scale of this object. */
  internal fun setFootprintScale(x: Float, y: Float, z: Float) {
    // Sends only the footprint scale through its own native call; it is kept apart from setScale.
    nativeSetFootprintScale(handle, x, y, z)
  }

  /**
   * Sets the pose of a specific node in the mesh's local space for all poses.
   *
   * Note that this will apply the pose to all poses, including the rest pose, statically. This also
   * preserves all other parts of the pose such as scale. To set any individual parts of the pose
   * such as rotation or position, use other overloads.
   */
  fun setLocalNodePose(node: Int, pose: Pose) {
    // This single-node call takes the quaternion as x, y, z, w, while the batch arrays below store
    // w first.
    nativeSetLocalNodeTransform(
      handle,
      node,
      pose.t.x,
      pose.t.y,
      pose.t.z,
      pose.q.x,
      pose.q.y,
      pose.q.z,
      pose.q.w,
    )
  }

  /**
   * Sets the poses of multiple nodes in the mesh's local space in a single batch operation.
   *
   * This is more efficient than calling [setLocalNodePose] multiple times when updating multiple
   * nodes. Note that this will apply the pose to all poses, including the rest pose, statically. This
   * also preserves all other parts of the pose such as scale.
   *
   * To set all nodes in the model, pass in a map with dense keys of `0-model.nodeCount()`.
   *
   * @param nodePoses A map of node indices to their corresponding poses.
   */
  fun setLocalNodePoses(nodePoses: Map<Int, Pose>) {
    // An empty map makes no native call.
    if (nodePoses.isEmpty()) return
    val nodes = IntArray(nodePoses.size)
    // Seven floats per node in the order tx, ty, tz, qw, qx, qy, qz; for the map {2: p, 5: q},
    // nodes becomes [2, 5] and q fills offsets 7 to 13.
    val transforms = FloatArray(nodePoses.size * 7)
    var i = 0
    // setLocalNodeTransformsBatch requires strictly ascending indices, so the nodes are taken in
    // ascending order whatever the map's iteration order.
    for ((node, pose) in nodePoses.toSortedMap()) {
      nodes[i] = node
      val offset = i * 7
      transforms[offset] = pose.t.x
      transforms[offset + 1] = pose.t.y
      transforms[offset + 2] = pose.t.z
      transforms[offset + 3] = pose.q.w
      transforms[offset + 4] = pose.q.x
      transforms[offset + 5] = pose.q.y
      transforms[offset + 6] = pose.q.z
      i++
    }
    // No size check is needed here because nodes and transforms are built together with matching
    // lengths.
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, TRANSFORM_TRANSLATION_ROTATION)
  }

  /**
   * Sets the poses of all nodes in the mesh's local space in a single batch operation.
   *
   * This is more efficient than calling [setLocalNodePose] for each node individually. The size of
   * the list must exactly match the number of nodes in the mesh. Note that this will apply the pose
   * to all poses, including the rest pose, statically. This also preserves all other parts of the
   * pose such as scale.
   *
   * @param poses A list of poses, one for each node. Must have exactly [SceneMesh.getNodeCount]
   *   entries.
   */
  fun setLocalNodePoses(poses: List<Pose>) {
    if (poses.isEmpty()) return
    // The range starts at 0, so the index of each pose in the list is its node index.
    setLocalNodePosesRange(0, poses.size, poses)
  }

  /**
   * Sets the poses of a contiguous range of nodes in the mesh's local space in a single batch
   * operation.
   *
   * More efficient than [setLocalNodePoses] for updating a contiguous sub-range because:
   * - nodeIndices are inferred as fromNode, fromNode+1, ... toNode-1 (no array allocation).
   * - Transform data uses direct float arrays (no Pose object allocation per node).
   *
   * Note that this will apply the pose to all poses, including the rest pose, statically. This also
   * preserves all other parts of the pose such as scale.
   *
   * @param fromNode Start node index (inclusive).
   * @param toNode End node index (exclusive).
   * @param poses List of poses for the range. Must have exactly [toNode - fromNode] entries.
   */
  fun setLocalNodePosesRange(fromNode: Int, toNode: Int, poses: List<Pose>) {
    // An empty list or an empty or reversed range makes no native call.
    if (poses.isEmpty() || toNode <= fromNode) return
    // For fromNode 4 and toNode 7, three nodes are written, needing 21 floats.
    val nodeCount = toNode - fromNode
    val transforms = FloatArray(nodeCount * 7)
    var i = 0
    // Writes one 7-float block per pose, so the list must have exactly toNode - fromNode entries,
    // as the documentation above requires.
    for (pose in poses) {
      val offset = i * 7
      transforms[offset] = pose.t.x
      transforms[offset + 1] = pose.t.y
      transforms[offset + 2] = pose.t.z
      transforms[offset + 3] = pose.q.w
      transforms[offset + 4] = pose.q.x
      transforms[offset + 5] = pose.q.y
      transforms[offset + 6] = pose.q.z
      i++
    }
    // Only the start index and count are sent, so no node index array is built.
    nativeSetLocalNodeTransformRange(handle, fromNode, nodeCount, transforms, TRANSFORM_TRANSLATION_ROTATION)
  }

  /**
   * Set transforms for a set of sorted node indices on this SceneObject in a single JNI call.
   *
   * The [nodes] must be strictly ascending. [transforms] contains floats for each specified
   * node component in the layout, in the order they appear in [nodes]. The number of floats
   * per node depends on [components]:
   * - With [TRANSFORM_TRANSLATION]: 3 floats (tx, ty, tz) per node
   * - With [TRANSFORM_ROTATION]: 4 floats (qw, qx, qy, qz) per node
   * - With [TRANSFORM_SCALE]: 3 floats (sx, sy, sz) per node
   * - With [TRANSFORM_ALL]: 10 floats (tx, ty, tz, qw, qx, qy, qz, sx, sy, sz) per node
   * - With [TRANSFORM_TRANSLATION] | [TRANSFORM_ROTATION]: 7 floats (tx, ty, tz, qw, qx, qy, qz)
   *   per node (this is the default)
   *
   * @param nodes Sorted array of node indices to update.
   * @param transforms Flat array of transform data, matching the layout for each node.
   * @param components Bit mask specifying which components to update, as a combination of
   *   [TRANSFORM_TRANSLATION], [TRANSFORM_ROTATION], [TRANSFORM_SCALE], [TRANSFORM_ALL],
   *   [TRANSFORM_TRANSLATION_ROTATION], or [TRANSFORM_RESET_UNSPECIFIED]. Defaults to
   *   [TRANSFORM_TRANSLATION_ROTATION].
   */
  fun setLocalNodeTransformsBatch(
      nodes: IntArray,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION,
  ) {
    // A zero mask throws IllegalArgumentException before any native call.
    require(components != 0) { "At least one component flag must be set" }
    val floatsPerNode = countFloatsPerNode(components)
    // For example, nodes [1, 4, 9] with TRANSFORM_ALL need 3 × 10 = 30 floats; any other size
    // throws.
    require(transforms.size == nodes.size * floatsPerNode) {
      "transforms array size mismatch: expected ${nodes.size * floatsPerNode} floats " +
          "($floatsPerNode per node for ${nodes.size} nodes), got ${transforms.size}"
    }
    // The check above only compares sizes; whether the indices ascend is left to the caller.
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, components)
  }

  /**
   * Set transforms for a contiguous range of nodes on this SceneObject in a single JNI call.
   *
   * This is an optimized variant of [setLocalNodeTransformsBatch] for the common case where all nodes
   * in a contiguous range are being updated. The node indices are inferred as
   * [fromNode], [fromNode] + 1, ..., [toNode] - 1, avoiding the need to
   * marshal a node indices array from JNI.
   *
   * @param fromNode Start node index (inclusive).
   * @param toNode End node index (exclusive).
   * @param transforms Flat array of transform data, matching the layout for each node.
   * @param components Bit mask specifying which components to update, as a combination of
   *   [TRANSFORM_TRANSLATION], [TRANSFORM_ROTATION], [TRANSFORM_SCALE], [TRANSFORM_ALL],
   *   [TRANSFORM_TRANSLATION_ROTATION], or [TRANSFORM_RESET_UNSPECIFIED]. Defaults to
   *   [TRANSFORM_TRANSLATION_ROTATION].
   */
  fun setLocalNodeTransformsRange(
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int = TRANSFORM_TRANSLATION_ROTATION,
  ) {
    require(components != 0) { "At least one component flag must be set" }
    // The count is derived from the range; for fromNode 2, toNode 6 and TRANSFORM_ROTATION it is 4
    // nodes × 4 = 16 floats.
    val nodeCount = toNode - fromNode
    val floatsPerNode = countFloatsPerNode(components)
    require(transforms.size == nodeCount * floatsPerNode) {
      "transforms array size mismatch: expected ${nodeCount * floatsPerNode} floats " +
          "($floatsPerNode per node for range [$fromNode, $toNode)), got ${transforms.size}"
    }
    // The native side gets the start and count rather than the end index.
    nativeSetLocalNodeTransformRange(handle, fromNode, nodeCount, transforms, components)
  }

  /**
   * Call a callback to modify the current SceneMesh of this object and mark it as dirty, such that
   * any changes made to it from the callback will appear in the scene.
   */
  fun updateSceneMesh(meshModifier: (SceneMesh) -> Unit) {
    // The callback is skipped when there is no mesh, but the object is still marked dirty.
    mesh?.also { meshModifier(it) }
    nativeSceneObjectMarkDirty(scene.handle, handle)
  }

  /**
   * Resetting the handle to 0 makes a second call do nothing.
   */
  open fun destroyInternal() {
    if (handle != 0L) {
      nativeDestroy(scene.handle, handle)
      handle = 0
    }
  }

  /**
   * Objects registered in the scene are destroyed through the scene; otherwise the native object
   * is released directly.
   */
  fun destroy() {
    if (scene.hasObject(this)) {
      scene.destroyObject(this)
    } else {
      destroyInternal()
    }
    // The mesh reference and material cache are cleared in both cases, so materials returns null
    // afterwards.
    mesh = null
    _materials = null
    _materialsPopulated = false
  }

  /**
   * Returns the id in use before the increment, so the first listener gets 0, the next 1, and so
   * on.
   */
  fun addInputListener(listener: InputListener): Long {
    inputListeners.put(listenerID, listener)
    return listenerID++
  }

  fun removeInputListener(id: Long) {
    // Removing an unknown id does nothing.
    inputListeners.remove(id)
  }

  fun setIsVisible(isVisible: Boolean) {
    // The native visibility is set before subclasses are notified through onVisibilityChanged.
    nativeSetVisible(handle, isVisible)
    onVisibilityChanged(isVisible)
  }

  fun shouldFrustumCull(cull: Boolean) {
    // Tells the native object whether it may be culled against the view frustum.
    nativeShouldFrustumCull(handle, cull)
  }

  protected fun finalize() {
    // Instead of releasing native resources on the finalizer's thread, destroy is scheduled
    // through MainThreadCleanup.
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  /**
   * Returns the native handle that the constructor and setSceneMesh store in handle.
   */
  private external fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long

  private external fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray

  /**
   * Used by the materials getter; returns one native handle per material.
   */
  private external fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray

  /**
   * Returns the node's global matrix built by native code.
   */
  private external fun nativeGetNodeGlobalMatrix(sceneObject: Long, node: Int): Matrix44

  /**
   * Replaces the mesh of an existing native object without creating a new one.
   */
  private external fun nativeSetMesh(scene: Long, handle: Long, mesh: Long)

  /**
   * Called by updateSceneMesh after the callback has changed the mesh.
   */
  private external fun nativeSceneObjectMarkDirty(scene: Long, sceneObject: Long)

  /**
   * Components are passed one by one, with the quaternion in x, y, z, w order.
   */
  private external fun nativeSetLocalNodeTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )

  /**
   * Takes explicit node indices, with the float layout set by components.
   */
  private external fun nativeSetLocalNodeTransformBatch(
      sceneObject: Long,
      nodes: IntArray,
      transforms: FloatArray,
      components: Int,
  )

  /**
   * Takes a start index and node count in place of an index array.
   */
  private external fun nativeSetLocalNodeTransformRange(
      sceneObject: Long,
      fromNode: Int,
      count: Int,
      transforms: FloatArray,
      components: Int,
  )

  /**
   * Same argument layout as nativeSetLocalNodeTransform.
   */
  private external fun nativeUpdateNodeLocalTransformToObjectTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )

  /**
   * Takes both handles and the entity id, which is 0 when there is no entity.
   */
  private external fun nativeFireInteractivityEvent(
      scene: Long,
      sceneObject: Long,
      entId: Long,
      eventKey: String,
  )

  /**
   * Called only from destroyInternal when the handle is non-zero.
   */
  private external fun nativeDestroy(scene: Long, sceneObject: Long)

  private external fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float)

  /**
   * Expects angles in radians; setRotation converts them from degrees.
   */
  private external fun nativeSetRotation(sceneObject: Long, x: Float, y: Float, z: Float)

  /**
   * Quaternion components are passed in x, y, z, w order.
   */
  private external fun nativeSetRotationQuat(
      sceneObject: Long,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  /**
   * Called by the open setScale.
   */
  private external fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float)

  /**
   * Used only by setFootprintScale.
   */
  private external fun nativeSetFootprintScale(sceneObject: Long, x: Float, y: Float, z: Float)

  /**
   * Changes native visibility only; the Kotlin hook runs separately.
   */
  private external fun nativeSetVisible(sceneObject: Long, isVisible: Boolean)

  /**
   * Passes the cull flag unchanged.
   */
  private external fun nativeShouldFrustumCull(sceneObject: Long, cull: Boolean)

  /**
   * Time is in seconds, as passed by updateAnimationTrackToTime.
   */
  private external fun nativeUpdateAnimationTrackToTime(
      sceneObject: Long,
      track: Int,
      time: Float,
  )

  /**
   * Immediately evaluates and modifies this scene object to the pose of the specified animation
   * track at the given time.
   */
  fun updateAnimationTrackToTime(track: Int, timeInSeconds: Float) {
    // The pose is applied right away with this call, using the track index and the time in
    // seconds.
    nativeUpdateAnimationTrackToTime(handle, track, timeInSeconds)
  }
}
