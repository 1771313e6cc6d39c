package com.meta.spatial.channels.exceptions

/** A channel reference could not be resolved. */
class ChannelResolutionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
