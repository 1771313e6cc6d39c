package app.ellelin.xr

import com.meta.spatial.core.Entity

/** A labelled panel entity and the pose it is moved to when panels are recentered. */
class PanelMove(
    val label: String,
    val entity: Entity,
    val pose: MatrixPlacement,
)
