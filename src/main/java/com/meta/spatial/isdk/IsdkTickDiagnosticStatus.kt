/*
 * Lists the outcomes a tick diagnostic can record, each with a lowercase string token.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.SpatialSDKInternalTestingAPI

@SpatialSDKInternalTestingAPI
public enum class IsdkTickDiagnosticStatus(public val token: String) {
  /**
   * Default status of a snapshot that no tick has recorded.
   */
  NOT_RUN(token = "not_run"),
  INACTIVE(token = "inactive"),
  CONTROLLERS_IN_USE(token = "controllers_in_use"),
  DATA_MODEL_UNAVAILABLE(token = "data_model_unavailable"),
  TICKED(token = "ticked"),
}
