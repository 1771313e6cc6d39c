package com.meta.spatial.core

/** Base of a feature: it loads its native libraries through the host it is attached to. */
abstract class AbstractSpatialFeature : SpatialFeature {
  private lateinit var libraryLoader: LibraryLoader

  override fun attach(libraryLoader: LibraryLoader) {
    this.libraryLoader = libraryLoader
  }

  protected fun loadLibrary(name: String) {
    libraryLoader.loadLibrary(name)
  }
}
