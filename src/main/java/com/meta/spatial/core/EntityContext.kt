package com.meta.spatial.core

import android.net.Uri

/**
 * Represents contextual state which can be used to centrally scope an [Entity] to a particular
 * [DataModel], [SystemManager], [ComponentManager], and base [Uri] (for resolving
 * relative [Entity] resource URIs).
 *
 * These providers must be set before use; until then, and after [clear], they throw
 * [NotImplementedError].
 */
public object EntityContext {
  /** Supplies the current [DataModel]. */
  @Volatile public var getDataModel: () -> DataModel = { TODO() }
  /**
   * Like getDataModel, this throws NotImplementedError until it is assigned.
   */
  @Volatile public var getSystemManager: () -> SystemManager = { TODO() }
  @Volatile public var getComponentManager: () -> ComponentManager = { TODO() }

  /**
   *  Supplies the base [Uri] used for resolving [Uri] contents that are relative to it.
   */
  @Volatile public var getBaseHref: () -> Uri = { TODO() }

	/**
	 * Restores the throwing defaults, so every provider call after this fails until it is assigned
	 * again.
	 */
	public fun clear() {
		getDataModel = { TODO() }
		getSystemManager = { TODO() }
		getComponentManager = { TODO() }
		getBaseHref = { TODO() }
	}
}
