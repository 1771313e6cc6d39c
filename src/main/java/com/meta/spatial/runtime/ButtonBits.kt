package com.meta.spatial.runtime

/**
 * Bits of a controller's button state. X, Y and the left thumbstick live on the left controller; A,
 * B and the right thumbstick on the right. Callers use both the capitalised and the lower-case
 * names.
 */
object ButtonBits {
  const val ButtonX: Int = 1 shl 0
  const val ButtonY: Int = 1 shl 1
  const val ButtonA: Int = 1 shl 2
  const val ButtonB: Int = 1 shl 3
  const val ButtonTriggerL: Int = 1 shl 4
  const val ButtonTriggerR: Int = 1 shl 5
  const val ButtonThumbLL: Int = 1 shl 6
  const val ButtonThumbLR: Int = 1 shl 7
  const val ButtonThumbLU: Int = 1 shl 8
  const val ButtonThumbRL: Int = 1 shl 9
  const val ButtonThumbRR: Int = 1 shl 10
  const val ButtonThumbRU: Int = 1 shl 11
  const val ButtonThumbRD: Int = 1 shl 12
  const val ButtonSqueezeL: Int = 1 shl 13
  const val ButtonSqueezeR: Int = 1 shl 14

  const val buttonA: Int = ButtonA
  const val buttonB: Int = ButtonB
  const val buttonY: Int = ButtonY
  const val buttonThumbLL: Int = ButtonThumbLL
  const val buttonThumbLR: Int = ButtonThumbLR
  const val buttonThumbLU: Int = ButtonThumbLU
  const val buttonThumbRL: Int = ButtonThumbRL
  const val buttonThumbRR: Int = ButtonThumbRR
  const val buttonThumbRU: Int = ButtonThumbRU
  const val buttonThumbRD: Int = ButtonThumbRD

  /** The buttons that count as a click: the face buttons and the triggers. */
  const val allButtonClickMask: Int =
      ButtonX or ButtonY or ButtonA or ButtonB or ButtonTriggerL or ButtonTriggerR

  /** Every button of the left controller. */
  const val leftButtonMask: Int =
      ButtonX or ButtonY or ButtonTriggerL or ButtonSqueezeL or ButtonThumbLL or ButtonThumbLR or
          ButtonThumbLU

  /** Every button of the right controller. */
  const val rightButtonMask: Int =
      ButtonA or ButtonB or ButtonTriggerR or ButtonSqueezeR or ButtonThumbRL or ButtonThumbRR or
          ButtonThumbRU or ButtonThumbRD
}
