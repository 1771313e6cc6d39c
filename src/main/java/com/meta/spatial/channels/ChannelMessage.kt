package com.meta.spatial.channels

import android.os.Parcelable

/** A message sent on a channel; it crosses processes as a Parcelable. */
interface ChannelMessage : Parcelable
