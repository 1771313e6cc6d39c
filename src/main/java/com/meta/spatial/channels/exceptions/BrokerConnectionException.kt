package com.meta.spatial.channels.exceptions

/** The channel broker is not connected. */
class BrokerConnectionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
