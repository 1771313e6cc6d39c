package com.meta.spatial.runtime

import com.meta.spatial.core.Vector3
import java.util.UUID

/** A spatial anchor found by scene understanding: its native handle and its UUID. */
class Anchor(val handle: Long, val uuid: UUID) {
  /** The floor, ceiling and walls of a room. */
  class RoomLayout(val floorUuid: UUID?, val ceilingUuid: UUID?, val wallUuids: Array<UUID>)

  /** The triangle mesh of a space. */
  class SpaceTriangleMesh(val vertices: Array<Vector3>, val indices: IntArray)

  /** What discoverSpaces looks for: given UUIDs, or spaces with given components. */
  class FetchOptions(
      val uuids: Array<UUID>? = null,
      val componentTypes: Array<SpaceComponentType>? = null,
  )

  /** A component a space can have. */
  enum class SpaceComponentType {
    LOCATABLE,
    STORABLE,
    SHARABLE,
    BOUNDED_2D,
    BOUNDED_3D,
    SEMANTIC_LABELS,
    ROOM_LAYOUT,
    SPACE_CONTAINER,
    TRIANGLE_MESH,
  }
}
