/*
 * Records one ISDK system tick: a sequence number, an outcome status, and nullable details that
 * stay null unless the tick reached the step that sets them.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.SpatialSDKInternalTestingAPI

@SpatialSDKInternalTestingAPI
public data class IsdkTickDiagnosticSnapshot(
    val sequence: Long = 0L,
    val status: IsdkTickDiagnosticStatus = IsdkTickDiagnosticStatus.NOT_RUN,
    val active: Boolean? = null,
    val initialized: Boolean? = null,
    val externalControllerInputHandlerCount: Int? = null,
    val controllersInUse: Boolean? = null,
    val ticked: Boolean? = null,
    val eventCount: Int? = null
)
