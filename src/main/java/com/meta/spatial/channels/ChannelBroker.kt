/*
 * Declares a broker that ties ChannelIds to Android Messenger endpoints. A channel is registered
 * with a type token, can advertise or drop capability strings, and can be found by capability or
 * by type. resolveChannel turns a ChannelRef back into a typed Channel.
 */
package com.meta.spatial.channels

import android.os.Messenger
import android.os.RemoteException
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException

interface ChannelBroker {
  fun isConnected(): Boolean

  /**
   * The Messenger result is nullable, so callers must handle an id that has no endpoint.
   */
  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun lookup(channelId: ChannelId): Messenger?

  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun register(channelId: ChannelId, messenger: Messenger, typeToken: String)

  /**
   * Unlike the other broker calls, unregister declares no checked exceptions, so callers are not
   * told to catch RemoteException here.
   */
  fun unregister(channelId: ChannelId)

  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun advertise(channelId: ChannelId, capability: String)

  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun removeCapability(channelId: ChannelId, capability: String)

  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun discoverByCapability(capability: String): List<ChannelId>

  @Throws(RemoteException::class, BrokerConnectionException::class)
  fun discoverByType(typeToken: String): List<ChannelId>

  @Throws(
      RemoteException::class,
      BrokerConnectionException::class,
      ChannelResolutionException::class,
  )
  suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T>
}
