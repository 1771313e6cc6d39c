/*
 * Holds a color as four Float channels (red, green, blue, alpha), compared by value.
 */
package com.meta.spatial.core

data class Color4(val red: Float, val green: Float, val blue: Float, val alpha: Float)
