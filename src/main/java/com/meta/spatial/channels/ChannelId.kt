package com.meta.spatial.channels

/** Names a channel in the broker. */
data class ChannelId(val id: String)
