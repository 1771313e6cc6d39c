package com.meta.spatial.channels.exceptions

/** A channel reference could not be resolved. */
class ChannelResolutionException : Exception()
