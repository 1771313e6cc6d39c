/*
 * Turns each active local controller entity into a ray each frame and hands the hits to the scene
 * and to an input state machine. It also draws hover cursors as quads in one shared triangle mesh.
 * execute() drives everything: it builds the cursor mesh lazily, runs an optional short
 * direct-touch segment and then a longer pointer ray per controller, writes one quad per hit with
 * drawContactPoint, and finally clears stale quads and toggles the cursor object's visibility. The
 * quad slots and lastContactPoints persist between frames, so each frame only has to clear the
 * slots it no longer uses.
 */
package com.meta.spatial.vr

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.spatial.core.BuiltQuery
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.TriangleMesh
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.abs
import kotlin.math.min

/**
 * Handles raycast input. **This system is deprecated and has been replaced by [IsdkSystem]**.
 * To switch from this system to [IsdkSystem], please change the [inputSystemType] argument on
 * [VRFeature].
 */
@Deprecated(
    "This system is deprecated and has been replaced by IsdkSystem. To use this system instead, change the inputSystemType argument on VrFeature."
)
/**
 * Works with LocomotionSystem both ways: it skips all controllers while locomotion reports them in
 * use, and it reports back whether the scene consumed each pointer hit.
 */
class InputSystem(val locomotionSystem: LocomotionSystem, val ctx: Context) : SystemBase() {
  /**
   * Length of the pointer ray cast from the controller origin along its local +z axis, in world
   * units.
   */
  var maxPointerDistance: Float = 5f
  /**
   * While false, execute() returns immediately, so no rays are cast and no cursor is drawn.
   */
  var active: Boolean = true
    private set

  /**
   * Only gates the short direct-touch segment; pointer rays still run when this is false.
   */
  var directInputEnabled: Boolean = true
    private set

  /**
   * Fixed number of cursor quad slots in the shared mesh; hits beyond this count are reported but
   * not drawn.
   */
  private val maxContactPoints = 20
  private lateinit var cursorMesh: SceneMesh
  private lateinit var triMesh: TriangleMesh
  private lateinit var cursor: SceneObject
  /**
   * Null means the hand keeps the rotation from its Transform; a non-null value replaces only the
   * rotation, never the position.
   */
  private var leftHandDirectionOverride: Vector3? = null
  private var rightHandDirectionOverride: Vector3? = null
  /**
   * Number of quad slots filled in the last frame that drew a cursor, used to zero leftover slots
   * when fewer hits occur.
   */
  private var lastContactPoints = 0

  // Default buttons for direct touch and for selecting. Modify to custom if necessary.
  var touchButtons: Int = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  var selectButtons: Int =
      ButtonBits.ButtonA or ButtonBits.ButtonX or ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR

  /**
   * Receives the hit (or null) for every pointer ray together with selectButtons so it can track
   * select state across frames.
   */
  private val inputStateMachine = InputStateMachine()

  // Cursor size: (cursorScale + distance * cursorDepthScale) * cursorScaleMultiplier,
  // shrunk by cursorActuatedRatio while a select button is held
  var cursorScale: Float = DEFAULT_CURSOR_SCALE
  var cursorDepthScale: Float = DEFAULT_CURSOR_DEPTH_SCALE
  var cursorActuatedRatio: Float = DEFAULT_CURSOR_ACTUATED_RATIO
  var cursorScaleMultiplier: Float = DEFAULT_CURSOR_SCALE_MULTIPLIER

  /**
   * Builds the cursor mesh once; later calls return at the first line. The quad geometry is filled
   * in per frame by drawContactPoint.
   */
  private fun ensureCursorResources() {
    if (::triMesh.isInitialized) return
    // Create the dot cursor and set default appearance
    val bitmap =
        requireNotNull(BitmapFactory.decodeResource(ctx.resources, R.drawable.dot_cursor)) {
          "BitmapFactory.decodeResource returned null for dot_cursor"
        }

    // One material group covering every index: 12 indices per quad, so 240 for 20 slots.
    val groups = intArrayOf(0, 3 * 4 * maxContactPoints)
    val vertexCount = 4 * maxContactPoints
    // 12 indices per quad: 4 vertices times 3 gives 4 triangles, two per winding.
    val indexCount = 3 * vertexCount // 3 indices per triangle, maxContactPoints quads
    triMesh =
        TriangleMesh(
            vertexCount,
            indexCount,
            groups,
            arrayOf(SceneMaterial(SceneTexture(bitmap), AlphaMode.TRANSLUCENT_POST, SceneMaterial.UNLIT_SHADER)),
        )
    // Each slot starts with four vertices at the origin, +z normals, UV corners
    // (0,0),(1,0),(1,1),(0,1) and opaque white.
    for (i in 0 until maxContactPoints) {
      triMesh.updateGeometry(
          i * 4,
          floatArrayOf(
              0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
          ),
          floatArrayOf(
              0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f,
          ),
          floatArrayOf(
              0f,
              0f,
              1f,
              0f,
              1f,
              1f,
              0f,
              1f,
          ),
          intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE),
      )
      // All-zero indices make every triangle degenerate at vertex 0, so unused slots draw nothing.
      triMesh.updatePrimitives(i * 12, intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    }

    // The SceneMesh is what gets rendered; after any triMesh edit it must be refreshed with
    // updateWithTriangleMesh, as execute() does.
    cursorMesh = SceneMesh.fromTriangleMesh(triMesh, false)
  }

  /**
   * Disabling hides the cursor at once because execute() stops running and would otherwise leave
   * the last frame's cursor visible; re-enabling shows it again on the next frame that has a hit.
   */
  fun enableInput(enabled: Boolean) {
    active = enabled
    if (!enabled) {
      if (::cursor.isInitialized) {
        cursor.setIsVisible(false)
      }
    }
  }

  fun enableDirectInput(enabled: Boolean) {
    directInputEnabled = enabled
  }

  /**
   * Override where look direction of the left hand should be pointing. If set, 'lookDirection'
   * should be a direction in world-space (i.e. it's applied the same way Poses are). Set to null
   * to restore original behavior and remove the override.
   */
  fun setLeftHandDirectionOverride(lookDirection: Vector3?) {
    leftHandDirectionOverride = lookDirection
  }

  /**
   * Override where look direction of the right hand should be pointing. If set, 'lookDirection'
   * should be a direction in world-space (i.e. it's applied the same way Poses are). Set to null
   * to restore original behavior and remove the override.
   */
  fun setRightHandDirectionOverride(lookDirection: Vector3?) {
    rightHandDirectionOverride = lookDirection
  }

  /**
   * The order matters: the mesh must exist before drawContactPoint writes to it, and the cursor
   * SceneObject is created after the loop, only once a scene is available.
   */
  override fun execute() {
    if (!active) {
      return
    }
    ensureCursorResources()

    // The state machine gets the scene once, on the first active frame.
    if (inputStateMachine.scene == null) {
      inputStateMachine.setScene(scene)
    }

    var cursorIndex = 0
    Query.eval(preBuiltQuery).forEach { entity ->
      val controller = entity.getComponent<Controller>()
      // While locomotion reports controllers in use, every controller is skipped, so no input is
      // sent and no cursor is drawn that frame.
      if (locomotionSystem.areControllersInUse()) {
        return@forEach
      }

      // Controllers are basically ray casters. Their origin pose is the entity's transform
      val transform = entity.getComponent<Transform>()
      val controllerGrabPose = transform.transform

      // Only hand attachments take an override; controller attachments always keep their own
      // rotation.
      var handLookOverrideDir: Vector3? = null
      if (isRightHand(entity)) {
        handLookOverrideDir = rightHandDirectionOverride
      } else if (isLeftHand(entity)) {
        handLookOverrideDir = leftHandDirectionOverride
      }
      if (handLookOverrideDir != null) {
        controllerGrabPose.q = Quaternion.lookRotation(handLookOverrideDir)
      }

      // World position of the pose origin, which is where both the touch segment and the pointer
      // ray start.
      val rayOrigin = controllerGrabPose * Vector3(0f)

      // Short segment in front of the controller used for direct touch
      val touchEndLocalSpace = Vector3(0f, 0f, 0.2f)
      // The world-space end of a 0.2-unit segment along the controller's +z axis.
      val touchEnd = controllerGrabPose * touchEndLocalSpace

      // this sets up raycast for direct touch
      if (controller.directTouchEnabled && directInputEnabled) {
        // When the short segment hits something, direct touch handles the entity and the pointer
        // ray is skipped for that frame.
        val intersectionInfo = scene.lineSegmentIntersect(rayOrigin, touchEnd)

        if (intersectionInfo != null) {
          val rayDirection = (touchEnd - rayOrigin).normalize()
          val rayEnd = rayOrigin + rayDirection * intersectionInfo.distance

          // set triggers via direct touch
          val clickButtonMask =
              (touchButtons and (if (isRightControllerOrRightHand(entity)) ButtonBits.rightButtonMask else ButtonBits.leftButtonMask))
          // Touching counts as a press only within 0.1 of the origin, half the segment length; a
          // hit at 0.15 is reported as hover with no buttons pressed.
          val clickButtonState: Int = if (intersectionInfo.distance < 0.1f) clickButtonMask else 0
          // XOR against the state stored on the controller gives edges: if the previous state was
          // 0 and the current one is the mask, the change is the mask (a press); if it stays
          // pressed on the next frame, the change is 0.
          val clickButtonChange: Int = controller.directTouchButtonState xor clickButtonState
          controller.directTouchButtonState = clickButtonState
          entity.setComponent(controller)

          // draw debug visual for the line with the state of the trigger
          if (controller.laserEnabled) {
            scene.drawDebugLine(
                rayOrigin,
                rayEnd,
                Color.valueOf(if (clickButtonState != 0) Color.GREEN else Color.RED),
                0,
            )
          }

          // Direct touch sends the synthesized touch buttons, not the controller's real buttons,
          // and it draws no cursor.
          scene.onInput(intersectionInfo, entity, clickButtonChange, clickButtonState)

          controller.recycle()
          transform.recycle()
          return@forEach
        }
      }

      // From here on, the pointer ray uses the physical button state and the buttons changed this
      // frame.
      val inputState = controller.buttonState
      val changedInputState = controller.changedButtons

      // World-space end of the pointer ray at maxPointerDistance along the controller's +z axis.
      val pointerEnd: Vector3 =
          controllerGrabPose * Vector3(0f, 0f, maxPointerDistance)
      val intersectionInfo = scene.lineSegmentIntersect(rayOrigin, pointerEnd)

      val rayDirection = (pointerEnd - rayOrigin).normalize()
      // Caps the visible debug line at 0.25 whether or not something was hit; for example, a hit
      // at 3.0 still draws only 0.25. The hit test itself uses the full length.
      val rayMax = min(intersectionInfo?.distance ?: maxPointerDistance, 0.25f)
      val rayEnd = rayOrigin + rayDirection * rayMax

      if (controller.laserEnabled) {
        // draw debug line if we want to visualize our rays
        scene.drawDebugLine(
            rayOrigin,
            rayEnd,
            Color.valueOf(1.0f, 1.0f, 1.0f, 0.5f),
            Color.valueOf(1.0f, 1.0f, 1.0f, 0.0f),
            0,
        )
      }
      // With no hit, the scene and the state machine still get the button changes, so releases
      // that happen off target are delivered.
      if (intersectionInfo == null) {
        scene.onNoIntersectionInput(entity, changedInputState, inputState)
        inputStateMachine.updateState(null, entity, inputState, changedInputState, selectButtons)
        controller.recycle()
        transform.recycle()
        return@forEach
      }

      val hitNormal = intersectionInfo.normal
      // The dot product tells whether the surface normal points along the ray. The cursor is
      // pushed 0.01 against the ray's direction of travel either way, back toward the controller,
      // so it sits in front of the surface from the viewer's side.
      val isNormalAlongRay =
          hitNormal.x * rayDirection.x + hitNormal.y * rayDirection.y + hitNormal.z * rayDirection.z > 0
      var hoverPoint: Vector3
      if (isNormalAlongRay) {
        hoverPoint = intersectionInfo.point - hitNormal * 0.01f
      } else {
        hoverPoint = intersectionInfo.point + hitNormal * 0.01f
      }

      // True if any select button is held, which shrinks the cursor and makes it opaque.
      val isButtonPressed = (selectButtons and inputState) != 0
      // Scales with the head-to-hit distance. With the defaults at 2 units: (0.00032 + 2 × 0.0112)
      // × 0.75 = 0.01704, and about 0.0142 while a select button is held.
      val cursorRadius =
          (if (isButtonPressed) cursorActuatedRatio else 1f) *
              (cursorScale + headPose.t.distanceTo(intersectionInfo.point) * cursorDepthScale) *
              cursorScaleMultiplier
      val cursorAlpha = if (isButtonPressed) 1f else 0.5f
      val cursorColor = Color.valueOf(1f, 1f, 1f, cursorAlpha)
      drawContactPoint(
          cursorIndex,
          hoverPoint,
          intersectionInfo.normal,
          cursorRadius,
          cursorColor,
      )
      // Counts every hit, including those past maxContactPoints, so the counter can exceed the
      // number of slots.
      cursorIndex++
      // Call to update the input moving/hovering/etc onto the entity, then call additional logic
      // depending on input state changes
      val consumed = scene.onInput(intersectionInfo, entity, changedInputState, inputState)
      locomotionSystem.setControllerInputResult(entity, consumed)
      inputStateMachine.updateState(
          intersectionInfo,
          entity,
          inputState,
          changedInputState,
          selectButtons,
      )
      controller.recycle()
      transform.recycle()
    }

    // Created lazily, with frustum culling turned off because the quads are rebuilt in world space
    // each frame.
    if (!::cursor.isInitialized) {
      cursor = SceneObject(scene, cursorMesh, "cursor", null)
      cursor.shouldFrustumCull(false)
    }

    // If this frame had no hits, the quads are hidden without being zeroed, and lastContactPoints
    // is kept so a later frame can clear them.
    if (cursorIndex > 0) {
      // clean up the last frame's leftover geometry
      val zeroPrimitive = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
      // For example, if the last frame filled 3 slots and this one filled 1, slots 1 and 2 are
      // zeroed.
      for (i in cursorIndex until lastContactPoints) {
        triMesh.updatePrimitives(i * 12, zeroPrimitive)
      }

      cursorMesh.updateWithTriangleMesh(triMesh, false)
      cursor.setIsVisible(true)
      lastContactPoints = cursorIndex
    } else {
      // Hiding the object covers any quads left over from earlier frames.
      cursor.setIsVisible(false)
    }
  }

  /**
   * Writes a square cursor of half-size radius, centred on worldPoint and lying in the plane
   * perpendicular to worldNormal, into quad slot contactPoint. Indices outside the slot range are
   * ignored.
   */
  private fun drawContactPoint(
      contactPoint: Int,
      worldPoint: Vector3,
      worldNormal: Vector3,
      radius: Float,
      color: Color,
  ) {
    if (contactPoint >= maxContactPoints) return

    // Generate cursor geometry on the fly for the current hover point
    val tangent =
        if (abs(worldNormal.y) < 0.9f) {
          // Crossing with up fails when the normal is nearly vertical. For a normal of (0,1,0),
          // |y| is 1, so the right vector is used instead.
          worldNormal.cross(Vector3.up).normalize()
        } else {
          worldNormal.cross(Vector3.right).normalize()
        }
    val bitangent = worldNormal.cross(tangent).normalize()

    val scaledTangent = tangent * radius
    val scaledBitangent = bitangent * radius
    val cursorVertices =
        arrayOf(
            worldPoint - scaledBitangent - scaledTangent,
            worldPoint - scaledBitangent + scaledTangent,
            worldPoint + scaledBitangent + scaledTangent,
            worldPoint + scaledBitangent - scaledTangent,
        )

    // Normals and UVs are passed as null, so the values set in ensureCursorResources are kept;
    // each vertex gets the same color.
    triMesh.updateGeometry(
        contactPoint * 4,
        floatArrayOf(
            cursorVertices[0].x,
            cursorVertices[0].y,
            cursorVertices[0].z,
            cursorVertices[1].x,
            cursorVertices[1].y,
            cursorVertices[1].z,
            cursorVertices[2].x,
            cursorVertices[2].y,
            cursorVertices[2].z,
            cursorVertices[3].x,
            cursorVertices[3].y,
            cursorVertices[3].z,
        ),
        null,
        null,
        intArrayOf(color.toArgb(), color.toArgb(), color.toArgb(), color.toArgb()),
    )
    // Both windings so the quad is visible from either side
    val i0 = contactPoint * 4
    val i1 = i0 + 1
    val i2 = i0 + 2
    val i3 = i0 + 3
    // Two triangles in each winding, so the quad shows whatever side the viewer is on, with no
    // need to rely on the face normal.
    val indices =
        intArrayOf(
            i0,
            i1,
            i2,
            i0,
            i2,
            i3,
            i0,
            i2,
            i1,
            i0,
            i3,
            i2,
        )

    triMesh.updatePrimitives(contactPoint * 12, indices)
  }

  /**
   * Only the "right_hand" attachment type matches; an entity without an AvatarAttachment is never
   * a hand.
   */
  private fun isRightHand(controllerEntity: Entity): Boolean {
    return controllerEntity.tryGetComponent<AvatarAttachment>()?.let {
      it.type == "right_hand"
    } ?: false
  }

  private fun isLeftHand(controllerEntity: Entity): Boolean {
    return controllerEntity.tryGetComponent<AvatarAttachment>()?.let {
      it.type == "left_hand"
    } ?: false
  }

  /**
   * Chooses which half of touchButtons applies; anything that does not match, including entities
   * without an attachment, uses the left mask.
   */
  private fun isRightControllerOrRightHand(controllerEntity: Entity): Boolean {
    return controllerEntity.tryGetComponent<AvatarAttachment>()?.let {
      it.type == "right_controller" || it.type == "right_hand"
    } ?: false
  }

  /**
   * Each resource is destroyed only if it was created, since execute() may never have run.
   */
  override fun destroy() {
    super.destroy()
    if (::triMesh.isInitialized) {
      triMesh.destroy()
    }
    if (::cursor.isInitialized) {
      cursor.destroy()
    }
    if (::cursorMesh.isInitialized) {
      cursorMesh.destroy()
    }
  }

  /**
   * Read from the scene each time it is used, so the cursor radius follows the current head
   * position.
   */
  private val headPose: Pose
    get() = scene.getViewerPose()

  /**
   * Defaults for the cursor size fields; the radius formula traced above shows how they combine.
   */
  companion object {
    val DEFAULT_CURSOR_ACTUATED_RATIO = 0.8333333f
    val DEFAULT_CURSOR_SCALE = 0.00032f
    val DEFAULT_CURSOR_DEPTH_SCALE = 0.0112f
    val DEFAULT_CURSOR_SCALE_MULTIPLIER = 0.75f
  }

  /**
   * Matches controller entities that are local and whose active flag is true; execute() evaluates
   * it every frame.
   */
  val preBuiltQuery: BuiltQuery =
      Query.where { has(Controller.id) }
          .filter { isLocal() and by(Controller.isActiveData).isEqualTo(true) }
          .build()
}
