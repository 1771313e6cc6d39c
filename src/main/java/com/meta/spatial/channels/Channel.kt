/*
 * Declares a channel that carries messages of one ChannelMessage type, with suspending send and
 * receive, a non-suspending receive, Flow access, and separate closed checks for each direction.
 */
package com.meta.spatial.channels

import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.flow.Flow

interface Channel<T : ChannelMessage> {
  val channelId: ChannelId

  @Throws(ChannelClosedException::class, ChannelFullException::class)
  suspend fun send(value: T)

  @Throws(ChannelClosedException::class)
  suspend fun receive(): T

  fun tryReceive(): T

  fun isClosedForSend(): Boolean

  fun isClosedForReceive(): Boolean

  fun asFlow(): Flow<T>

  /**
   * The default reference holds only channelId, which ChannelBroker.resolveChannel can turn back
   * into a typed Channel.
   */
  fun toRef(): ChannelRef<T> = ChannelRef(channelId)

  fun close()
}
