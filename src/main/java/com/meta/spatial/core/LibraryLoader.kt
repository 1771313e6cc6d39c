package com.meta.spatial.core

/** Loads a native library by name; the host (activity, service) decides how. */
interface LibraryLoader {
  fun loadLibrary(name: String)
}
