/*
 * Four immutable float components with no arithmetic of their own, compared by value.
 */
package com.meta.spatial.core

data class Vector4(val x: Float, val y: Float, val z: Float, val w: Float)
