/*
 * Defines the commands a process can send to another as ChannelMessage values, each flattened to
 * an Android Parcel: an enable toggle, hover highlight updates and a hover clear, and a begin,
 * adjust, end and cancel group for slider actions. Each variant's writeToParcel writes its fields
 * in a fixed order, and its CREATOR reads them back in exactly that order. Because Parcel data
 * carries no field names, changing one list without the other shifts every later value. The slider
 * variants all carry a sessionId as their first field.
 */
package com.meta.spatial.uiunderstanding.crossprocess

import android.os.Parcel
import android.os.Parcelable
import com.meta.spatial.channels.ChannelMessage

/**
 * Because the class is sealed, a `when` over a received command can cover every variant without an
 * else branch.
 */
sealed class CrossProcessUiCommand : ChannelMessage {

  data class SetEnabled(val enabled: Boolean) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // The Boolean travels as an int, and createFromParcel turns any non-zero int back into true.
      dest.writeInt(if (enabled) 1 else 0)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SetEnabled> =
          object : Parcelable.Creator<SetEnabled> {
            override fun createFromParcel(parcel: Parcel): SetEnabled {
              return SetEnabled(parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<SetEnabled?> {
              // Only allocates an array of the requested size filled with nulls; no entries are
              // read here.
              return arrayOfNulls(size)
            }
          }
    }
  }

  /**
   * When a caller omits elementId, it defaults to -1L, and that value is written to the parcel
   * like any other.
   */
  data class HoverEffectUpdate(
      val hovering: Boolean,
      val gazeX: Float,
      val gazeY: Float,
      val boundsLeft: Int,
      val boundsTop: Int,
      val boundsRight: Int,
      val boundsBottom: Int,
      val elementId: Long = -1L,
  ) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    /**
     * The layout is one int flag, two floats, four ints for the bounds and one long, read back in
     * the same order. For example, swapping the gazeX and gazeY writes would silently exchange the
     * two coordinates on the receiving side.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(if (hovering) 1 else 0)
      dest.writeFloat(gazeX)
      dest.writeFloat(gazeY)
      dest.writeInt(boundsLeft)
      dest.writeInt(boundsTop)
      dest.writeInt(boundsRight)
      dest.writeInt(boundsBottom)
      dest.writeLong(elementId)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<HoverEffectUpdate> =
          object : Parcelable.Creator<HoverEffectUpdate> {
            override fun createFromParcel(parcel: Parcel): HoverEffectUpdate {
              return HoverEffectUpdate(
                  hovering = parcel.readInt() != 0,
                  gazeX = parcel.readFloat(),
                  gazeY = parcel.readFloat(),
                  boundsLeft = parcel.readInt(),
                  boundsTop = parcel.readInt(),
                  boundsRight = parcel.readInt(),
                  boundsBottom = parcel.readInt(),
                  elementId = parcel.readLong(),
              )
            }

            override fun newArray(size: Int): Array<HoverEffectUpdate?> {
              return arrayOfNulls(size)
            }
          }
    }
  }

  /**
   * This variant is a singleton with no fields, so equality checks and `when` branches match the
   * single instance.
   */
  data object HoverEffectClear : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // A placeholder int is written so that the parcel has a payload; createFromParcel reads that
      // int and discards it.
      dest.writeInt(1)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<HoverEffectClear> =
        object : Parcelable.Creator<HoverEffectClear> {
          override fun createFromParcel(parcel: Parcel): HoverEffectClear {
            // The int is read only to advance the parcel position past the placeholder, and the
            // shared instance is returned.
            parcel.readInt()
            return HoverEffectClear
          }

          override fun newArray(size: Int): Array<HoverEffectClear?> {
            return arrayOfNulls(size)
          }
        }
  }

  /**
   * roleValue travels as a raw Int, and nodeId and the bounds are copied through unchanged.
   */
  data class BeginSliderAction(
      val sessionId: Long,
      val nodeId: Long,
      val boundsLeft: Int,
      val boundsTop: Int,
      val boundsRight: Int,
      val boundsBottom: Int,
      val roleValue: Int,
  ) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // The order is two longs, then five ints, matching the read order in createFromParcel.
      dest.writeLong(sessionId)
      dest.writeLong(nodeId)
      dest.writeInt(boundsLeft)
      dest.writeInt(boundsTop)
      dest.writeInt(boundsRight)
      dest.writeInt(boundsBottom)
      dest.writeInt(roleValue)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<BeginSliderAction> =
          object : Parcelable.Creator<BeginSliderAction> {
            override fun createFromParcel(parcel: Parcel): BeginSliderAction {
              return BeginSliderAction(
                  sessionId = parcel.readLong(),
                  nodeId = parcel.readLong(),
                  boundsLeft = parcel.readInt(),
                  boundsTop = parcel.readInt(),
                  boundsRight = parcel.readInt(),
                  boundsBottom = parcel.readInt(),
                  roleValue = parcel.readInt(),
              )
            }

            override fun newArray(size: Int): Array<BeginSliderAction?> {
              return arrayOfNulls(size)
            }
          }
    }
  }

  /**
   * Adjust and End share the same layout of one long followed by one float, so their parcels
   * cannot be told apart by their bytes alone.
   */
  data class AdjustSliderAction(
      val sessionId: Long,
      val cumulativeNormalizedDisplacement: Float,
  ) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeLong(sessionId)
      dest.writeFloat(cumulativeNormalizedDisplacement)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<AdjustSliderAction> =
          object : Parcelable.Creator<AdjustSliderAction> {
            override fun createFromParcel(parcel: Parcel): AdjustSliderAction {
              return AdjustSliderAction(
                  sessionId = parcel.readLong(),
                  cumulativeNormalizedDisplacement = parcel.readFloat(),
              )
            }

            override fun newArray(size: Int): Array<AdjustSliderAction?> {
              return arrayOfNulls(size)
            }
          }
    }
  }

  data class EndSliderAction(
      val sessionId: Long,
      val cumulativeNormalizedDisplacement: Float,
  ) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeLong(sessionId)
      dest.writeFloat(cumulativeNormalizedDisplacement)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<EndSliderAction> =
          object : Parcelable.Creator<EndSliderAction> {
            override fun createFromParcel(parcel: Parcel): EndSliderAction {
              return EndSliderAction(
                  sessionId = parcel.readLong(),
                  cumulativeNormalizedDisplacement = parcel.readFloat(),
              )
            }

            override fun newArray(size: Int): Array<EndSliderAction?> {
              return arrayOfNulls(size)
            }
          }
    }
  }

  /**
   * Cancel carries only the sessionId and no displacement, so its parcel holds a single long.
   */
  data class CancelSliderAction(val sessionId: Long) : CrossProcessUiCommand() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeLong(sessionId)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<CancelSliderAction> =
          object : Parcelable.Creator<CancelSliderAction> {
            override fun createFromParcel(parcel: Parcel): CancelSliderAction {
              return CancelSliderAction(sessionId = parcel.readLong())
            }

            override fun newArray(size: Int): Array<CancelSliderAction?> {
              return arrayOfNulls(size)
            }
          }
    }
  }
}
