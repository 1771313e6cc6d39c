package com.meta.spatial.channels.exceptions

/** The channel broker is not connected. */
class BrokerConnectionException : Exception()
