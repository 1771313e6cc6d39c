package com.meta.spatial.channels

/** A message that carries the channel on which replies of type [T] are sent back. */
interface ChannelCarrier<T : ChannelMessage> {
  val responseChannel: ChannelRef<T>?
}
