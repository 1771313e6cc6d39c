package com.meta.spatial.channels.exceptions

/** The channel is closed. */
class ChannelClosedException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
