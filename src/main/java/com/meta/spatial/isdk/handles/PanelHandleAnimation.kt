package com.meta.spatial.isdk.handles

/**
 * A linear animation of one handle value from [from] to [to], starting at [startTime] (ms) and
 * lasting [durationMillis].
 */
data class PanelHandleAnimation(
    val from: Float,
    val to: Float,
    val startTime: Long,
    val durationMillis: Long,
)

/**
 * The value of [animation] at [currentTime] and the animation still to run, which is null once it
 * has finished. Without an animation the value stays [currentValue].
 */
internal fun evaluateAnimation(
    animation: PanelHandleAnimation?,
    currentValue: Float,
    currentTime: Long,
): Pair<Float, PanelHandleAnimation?> {
  if (animation == null) {
    return Pair(currentValue, null)
  }
  val elapsed = currentTime - animation.startTime
  if (animation.durationMillis <= 0L || elapsed >= animation.durationMillis) {
    return Pair(animation.to, null)
  }
  val progress = elapsed.coerceAtLeast(0L).toFloat() / animation.durationMillis
  return Pair(animation.from + (animation.to - animation.from) * progress, animation)
}
