package com.meta.spatial.core

/** Arguments of an event sent to the listeners an [Entity] registered for its name. */
public open class EventArgs(public val eventName: String)
