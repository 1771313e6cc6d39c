package com.meta.spatial.toolkit

/** The shape of a media panel in the scene. */
interface MediaPanelShapeOptions : PanelConfigOptionsModifier
