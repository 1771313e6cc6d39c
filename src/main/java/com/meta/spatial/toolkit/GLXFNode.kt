package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * A node of a loaded GLXF scene: its entity and the transform it was last given from the file.
 */
class GLXFNode(val entity: Entity, var transform: GLXFNodeTransform? = null)
