package com.meta.spatial.channels.exceptions

/** The channel cannot take more messages. */
class ChannelFullException : Exception()
