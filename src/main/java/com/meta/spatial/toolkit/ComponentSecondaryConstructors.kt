/*
 * Helper builders that turn an enum, edge length, scalar, color map or string path into the
 * arguments the main component constructors take.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Vector3

fun PanelClickState(clickState: ClickState) = PanelClickState(clickState.ordinal)

fun Box(edgeLength: Float = 1f) = Box(size = Vector3(edgeLength))

/**
 * Centers the box on the origin; size (2, 4, 6) gives min (-1, -2, -3) and max (1, 2, 3).
 */
fun Box(size: Vector3) =
    Box(
        min = size * -0.5f,
        max = size * 0.5f,
    )

fun Scale(scaleValue: Float) = Scale(Vector3(scaleValue))

/**
 * Map keys go to materials and values to colors at the same index, in the map's iteration order,
 * with size counting the pairs.
 */
fun MeshMaterialOverrides(colors: HashMap<Int, Int>): MeshMaterialOverrides {
  val overrides = MeshMaterialOverrides()
  overrides.size = 0
  colors.entries.toList().forEachIndexed { i, entry ->
    overrides.colors[i] = entry.value
    overrides.materials[i] = entry.key
    overrides.size++
  }
  return overrides
}

@Deprecated(
    "Use Audio(Uri, Float, Float) instead",
    ReplaceWith("Audio(Uri.parse(audio), volume, pitch)", "android.net.Uri"),
)
fun Audio(audio: String, volume: Float = 1.0f, pitch: Float = 1.0f) =
    Audio(Uri.parse(audio), volume, pitch)
