package com.meta.spatial.channels.exceptions

/** The channel cannot take more messages. */
class ChannelFullException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
