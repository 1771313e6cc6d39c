package com.meta.spatial.runtime

/** Bits of a hand's microgesture state, one per gesture and hand, in both casings callers use. */
object MicrogestureBits {
  const val LeftMicrogestureSwipeLeft: Int = 1 shl 0
  const val LeftMicrogestureSwipeRight: Int = 1 shl 1
  const val LeftMicrogestureSwipeForward: Int = 1 shl 2
  const val LeftMicrogestureSwipeBack: Int = 1 shl 3
  const val LeftMicrogestureTapThumb: Int = 1 shl 4
  const val RightMicrogestureSwipeLeft: Int = 1 shl 5
  const val RightMicrogestureSwipeRight: Int = 1 shl 6
  const val RightMicrogestureSwipeForward: Int = 1 shl 7
  const val RightMicrogestureSwipeBack: Int = 1 shl 8
  const val RightMicrogestureTapThumb: Int = 1 shl 9

  const val leftMicrogestureSwipeLeft: Int = LeftMicrogestureSwipeLeft
  const val leftMicrogestureSwipeRight: Int = LeftMicrogestureSwipeRight
  const val leftMicrogestureSwipeForward: Int = LeftMicrogestureSwipeForward
  const val leftMicrogestureSwipeBack: Int = LeftMicrogestureSwipeBack
  const val leftMicrogestureTapThumb: Int = LeftMicrogestureTapThumb
  const val rightMicrogestureSwipeLeft: Int = RightMicrogestureSwipeLeft
  const val rightMicrogestureSwipeRight: Int = RightMicrogestureSwipeRight
  const val rightMicrogestureSwipeForward: Int = RightMicrogestureSwipeForward
  const val rightMicrogestureSwipeBack: Int = RightMicrogestureSwipeBack
  const val rightMicrogestureTapThumb: Int = RightMicrogestureTapThumb
}
