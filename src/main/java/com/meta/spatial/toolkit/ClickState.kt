package com.meta.spatial.toolkit

/**
 * Steps of a synthetic panel click driven by PanelClickSystem. NONE comes first, because
 * PanelClickState stores the ordinal and its default 0 must mean no click.
 */
enum class ClickState {
  NONE,
  PRESS_DOWN,
  RELEASE,
}
