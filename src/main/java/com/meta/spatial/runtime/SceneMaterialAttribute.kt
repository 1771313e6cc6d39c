package com.meta.spatial.runtime

/** One attribute of a custom material: its shader name and type. */
data class SceneMaterialAttribute(val name: String, val type: SceneMaterialDataType)
