/*
 * Keeps the ISDK interaction components of each entity in step with its general shape, grabbable
 * and panel components. Every pass first derives box or sphere colliders from changed shape
 * components and syncs grab settings both ways with `Grabbable`, then attaches ISDK components to
 * panels. Existing ISDK components are updated in place rather than replaced, so any fields this
 * code does not set keep their values. The whole pass can be switched off through `active`.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.GrabbableType
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Plane
import com.meta.spatial.toolkit.Quad
import com.meta.spatial.toolkit.RoundedBox
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Sphere

/**
 * System that automatically creates ISDK interaction components from General SDK components for
 * interactive entities.
 *
 * Updates ISDK collision geometry and grabbable behavior based on the General SDK’s visual and
 * interaction components.
 *
 * Automatically manages ISDK-specific configuration components—such as grabbable state and panel
 * grabbing—to enable runtime-driven interaction setup without requiring manual ISDK component
 * instantiation.
 *
 * Depends on [IsdkSystem] and uses [SceneObjectSystem] to set up panels.
 */
public class IsdkComponentCreationSystem() : SystemBase() {
  /**
   * When false, `execute` returns at once and no ISDK component is created or synced until it is
   * set back to true.
   */
  public var active: Boolean = true

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(systems = mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)))

  override fun execute() {
    if (!active) {
      return
    }

    // The grab step runs before the panel step, so any `IsdkGrabbable` the grab step adds to a
    // panel entity already exists when the panel step runs its queries.
    ensureGrabbableComponents()

    ensurePanelComponents()
  }

  private fun ensureGrabbableComponents() {
    // Handle entities with Box component.
    for (entity in Query.where { changed(Box.id) }.eval()) {
      val box = entity.getComponent<Box>()
      // The collider spans the box's min/max corners and is centred between them: min (-1,0,-2)
      // and max (1,2,2) give size (2,2,4) and offset (0,1,0). This new instance is stored only
      // when the entity has no collider yet.
      val boxCollider =
          IsdkBoxCollider(
              size = box.max - box.min,
              offset =
                  Vector3(
                      (box.max.x + box.min.x) / 2f,
                      (box.max.y + box.min.y) / 2f,
                      (box.max.z + box.min.z) / 2f,
                  ),
          )
      val existingCollider =
          if (entity.hasComponent<IsdkBoxCollider>()) {
            entity.getComponent<IsdkBoxCollider>()
          } else {
            null
          }
      // An existing collider is resized and re-centred in place and written back, which keeps its
      // other fields. Without an existing collider, the freshly built one is set instead.
      existingCollider?.let {
        val newSize = box.max - box.min
        val newOffset =
            Vector3(
                (box.max.x + box.min.x) / 2f,
                (box.max.y + box.min.y) / 2f,
                (box.max.z + box.min.z) / 2f,
            )
        existingCollider.size = newSize
        existingCollider.offset = newOffset
        entity.setComponent(existingCollider)
      }
          ?: entity.setComponent(boxCollider)
    }

    // Handle entities with RoundedBox component.
    for (entity in Query.where { changed(RoundedBox.id) }.eval()) {
      val roundedBox = entity.getComponent<RoundedBox>()
      // This uses the same corner-to-size and midpoint arithmetic as for `Box`, taken from the
      // rounded box's outer bounds, so the rounding is not reflected in the collider.
      val boxCollider =
          IsdkBoxCollider(
              size = roundedBox.max - roundedBox.min,
              offset =
                  Vector3(
                      (roundedBox.max.x + roundedBox.min.x) / 2f,
                      (roundedBox.max.y + roundedBox.min.y) / 2f,
                      (roundedBox.max.z + roundedBox.min.z) / 2f,
                  ),
          )
      val existingCollider =
          if (entity.hasComponent<IsdkBoxCollider>()) {
            entity.getComponent<IsdkBoxCollider>()
          } else {
            null
          }
      existingCollider?.let {
        val newSize = roundedBox.max - roundedBox.min
        val newOffset =
            Vector3(
                (roundedBox.max.x + roundedBox.min.x) / 2f,
                (roundedBox.max.y + roundedBox.min.y) / 2f,
                (roundedBox.max.z + roundedBox.min.z) / 2f,
            )
        existingCollider.size = newSize
        existingCollider.offset = newOffset
        entity.setComponent(existingCollider)
      }
          ?: entity.setComponent(boxCollider)
    }

    // Handle entities with Quad component.
    for (entity in Query.where { changed(Quad.id) }.eval()) {
      val quad = entity.getComponent<Quad>()
      // Only x and y are kept, so the collider has zero depth and lies in the quad's own plane at
      // z = 0.
      val quadSize = quad.max - quad.min
      val quadOffset = (quad.max + quad.min) / 2f
      val boxCollider =
          IsdkBoxCollider(
              size = Vector3(quadSize.x, quadSize.y, 0f),
              offset = Vector3(quadOffset.x, quadOffset.y, 0f),
          )
      val existingCollider =
          if (entity.hasComponent<IsdkBoxCollider>()) {
            entity.getComponent<IsdkBoxCollider>()
          } else {
            null
          }
      existingCollider?.let {
        val newSize = Vector3(quadSize.x, quadSize.y, 0f)
        val newOffset = Vector3(quadOffset.x, quadOffset.y, 0f)
        existingCollider.size = newSize
        existingCollider.offset = newOffset
        entity.setComponent(existingCollider)
      }
          ?: entity.setComponent(boxCollider)
    }

    // Handle entities with Plane component.
    for (entity in Query.where { changed(Plane.id) }.eval()) {
      val plane = entity.getComponent<Plane>()
      // Plane: width (X), depth (Z). Give it a thin Y height for the collider volume,
      // placed just below the plane surface.
      val size = Vector3(plane.width, 0.1f, plane.depth)
      val offset = Vector3(0f, -0.05f, 0f)
      val boxCollider = IsdkBoxCollider(size = size, offset = offset)
      val existingCollider =
          if (entity.hasComponent<IsdkBoxCollider>()) {
            entity.getComponent<IsdkBoxCollider>()
          } else {
            null
          }
      existingCollider?.let {
        existingCollider.size = size
        existingCollider.offset = offset
        entity.setComponent(existingCollider)
      }
          ?: entity.setComponent(boxCollider)
    }

    // Handle entities with Sphere component.
    for (entity in Query.where { changed(Sphere.id) }.eval()) {
      val sphere = entity.getComponent<Sphere>()
      // Only the radius is carried over; the sphere collider gets no offset here.
      val sphereCollider = IsdkSphereCollider(radius = sphere.radius)
      val existingCollider =
          if (entity.hasComponent<IsdkSphereCollider>()) {
            entity.getComponent<IsdkSphereCollider>()
          } else {
            null
          }
      existingCollider?.let {
        existingCollider.radius = sphere.radius
        entity.setComponent(existingCollider)
      }
          ?: entity.setComponent(sphereCollider)
    }

    // Handle General SDK Grabbable components (prefer IsdkGrabbable).
    for (entity in Query.where { changed(Grabbable.id).or(changed(IsdkGrabbable.id)) }.eval()) {
      if (!entity.hasComponent<Grabbable>()) continue

      val grabbable = entity.getComponent<Grabbable>()

      // Map GrabbableType to IsdkGrabMovementType.
      val movementType =
          when (grabbable.type) {
            GrabbableType.FACE -> IsdkGrabMovementType.Billboard
            GrabbableType.PIVOT_Y -> IsdkGrabMovementType.AxialBillboard
          }

      // Grabbable: Check if entity already has grabbable component.
      var isAlreadyGrabbed = false
      val existingGrabbable =
          if (entity.hasComponent<IsdkGrabbable>()) {
            entity.getComponent<IsdkGrabbable>()
          } else {
            null
          }
      // The grab state is read before any write. The component is written back only when `enabled`
      // or `movementType` differ, so unchanged entities are not rewritten on each pass. It is not
      // read after `recycle()`.
      existingGrabbable?.let {
        // Preserve the Grabbed state.
        isAlreadyGrabbed = existingGrabbable.grabState == IsdkGrabState.Grabbed

        // Update only if enabled state or movement type changed.
        if (existingGrabbable.enabled != grabbable.enabled ||
            existingGrabbable.movementType != movementType) {
          existingGrabbable.enabled = grabbable.enabled
          existingGrabbable.movementType = movementType
          entity.setComponent(existingGrabbable)
        }
        existingGrabbable.recycle()
      }
          ?: run {
            // A newly created `IsdkGrabbable` leaves `isAlreadyGrabbed` false, so `isGrabbed` is
            // cleared below on the first pass.
            val isdkGrabbable =
                IsdkGrabbable(
                    enabled = grabbable.enabled,
                    movementType = movementType,
                    responsiveness = 0.15f,
                )
            entity.setComponent(isdkGrabbable)
          }

      // Create grab constraints if missing, otherwise update their vertical range.
      if (!entity.hasComponent<IsdkGrabConstraints>()) {
        // Map minHeight/maxHeight to vertical constraints, converting to Vector2.
        val minHeight = grabbable.minHeight
        val maxHeight = grabbable.maxHeight
        // x holds `minHeight` and y holds `maxHeight`. For example, minHeight 0.5 and maxHeight 2
        // give (0.5, 2).
        val verticalConstraints = Vector2(minHeight, maxHeight)

        val grabConstraints = IsdkGrabConstraints(verticalMinMax = verticalConstraints)
        entity.setComponent(grabConstraints)
      } else {
        // Update existing constraints if minHeight/maxHeight changed.
        val minHeight = grabbable.minHeight
        val maxHeight = grabbable.maxHeight
        val newVerticalConstraints = Vector2(minHeight, maxHeight)

        val existingConstraints = entity.getComponent<IsdkGrabConstraints>()
        if (existingConstraints.verticalMinMax != newVerticalConstraints) {
          existingConstraints.verticalMinMax = newVerticalConstraints
          entity.setComponent(existingConstraints)
        }
      }

      // Update the Grabbed state in the General SDK component.
      val shouldBeGrabbed = isAlreadyGrabbed && grabbable.enabled
      if (grabbable.isGrabbed != shouldBeGrabbed) {
        grabbable.isGrabbed = shouldBeGrabbed
        entity.setComponent(grabbable)
      }
      // This is the last use of `grabbable` in the iteration; nothing below it may read the
      // component.
      grabbable.recycle()
    }
  }

  private fun ensurePanelComponents() {
    // Job 1: Create ISDK components for panels once their scene object is available.
    for (entity in Query.where { changed(Panel.id).and(has(Panel.id)) }.eval()) {
      // The scene object is fetched asynchronously. While it is still pending, the components are
      // created once it completes, as this query selects the panel in this pass only.
      val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)
      if (sceneObject != null) {
        if (!sceneObject.isDone) {
          sceneObject.thenAccept { (it as PanelSceneObject).createIsdkComponents(entity) }
          continue
        }
        val panelSceneObject = sceneObject.getNow(null) ?: continue
        (panelSceneObject as PanelSceneObject).createIsdkComponents(entity)
      }
    }

    // Job 2: Ensure PanelGrabHandle exists on all grabbable and/or resizable panel entities.
    for (entity in
        Query.where {
              // This matches panels where `Panel`, `IsdkGrabbable` or `IsdkPanelResize` changed
              // and that carry either grabbing or resizing. Panels with neither are left without a
              // handle.
              changed(Panel.id, IsdkGrabbable.id, IsdkPanelResize.id)
                  .and(has(Panel.id, IsdkGrabbable.id).or(has(Panel.id, IsdkPanelResize.id)))
            }
            .eval()) {
      // The handle is added only once and is never removed here, even if the panel later loses
      // both grabbing and resizing.
      if (!entity.hasComponent<IsdkPanelGrabHandle>()) {
        entity.setComponent(IsdkPanelGrabHandle())
      }
    }
  }
}
