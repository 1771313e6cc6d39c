package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable

/**
 * A reference to a channel carrying messages of type [T], which can be sent to another process and
 * resolved there through the ChannelBroker.
 */
data class ChannelRef<T : ChannelMessage>(val channelId: ChannelId) : Parcelable {
  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(channelId.id)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ChannelRef<*>> =
        object : Parcelable.Creator<ChannelRef<*>> {
          override fun createFromParcel(parcel: Parcel): ChannelRef<*> =
              ChannelRef<ChannelMessage>(ChannelId(parcel.readString()!!))

          override fun newArray(size: Int): Array<ChannelRef<*>?> = arrayOfNulls(size)
        }
  }
}
