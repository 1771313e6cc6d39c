package com.meta.spatial.runtime

/** Thrown when a second VR Activity instance tries to drive VR in the same process. */
class VrActivityDuplicateException(message: String) : IllegalStateException(message)
