package com.meta.spatial.core

import android.content.Context

/** The Android context of the host together with its SpatialInterface. */
class SpatialContext(val context: Context, val spatialInterface: SpatialInterface)
