package com.meta.spatial.core

import android.net.Uri

/**
 * Represents contextual state which can be used to centrally scope an [Entity] to a particular
 * [DataModel], [SystemManager], [ComponentManager], and base [Uri] (for resolving
 * relative [Entity] resource URIs).
 *
 * These providers must be set before use; until then, and after [clear], the data model, system
 * manager and component manager providers give null and the base [Uri] provider throws
 * [NotImplementedError].
 */
public object EntityContext {
  /** Supplies the current [DataModel]. */
  @Volatile public var getDataModel: () -> DataModel? = { null }
    private set
  /**
   * Like getDataModel, this gives null until it is set.
   */
  @Volatile public var getSystemManager: () -> SystemManager? = { null }
    private set
  @Volatile public var getComponentManager: () -> ComponentManager? = { null }
    private set

  /**
   *  Supplies the base [Uri] used for resolving [Uri] contents that are relative to it.
   */
  @Volatile public var getBaseHref: () -> Uri = { TODO() }
    private set

  public fun setGetDataModel(provider: () -> DataModel?) { getDataModel = provider }

  public fun setGetSystemManager(provider: () -> SystemManager?) { getSystemManager = provider }

  public fun setGetComponentManager(provider: () -> ComponentManager?) { getComponentManager = provider }

  public fun setGetBaseHref(provider: () -> Uri) { getBaseHref = provider }

	/**
	 * Restores the defaults, so every provider gives null (the base [Uri] one throws) until it is
	 * set again.
	 */
	public fun clear() {
		getDataModel = { null }
		getSystemManager = { null }
		getComponentManager = { null }
		getBaseHref = { TODO() }
	}
}
