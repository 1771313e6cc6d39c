package com.meta.spatial.channels.exceptions

/** The channel is closed. */
class ChannelClosedException : Exception()
