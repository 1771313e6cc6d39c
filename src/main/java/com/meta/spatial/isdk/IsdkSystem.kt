package com.meta.spatial.isdk

/**
 * Build type name treated as retail. Being private, only this file can use it.
 */
private const val RETAIL_BUILD_TYPE = "user"
