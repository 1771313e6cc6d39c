/*
 * Defines the messages passed between processes for UI understanding, each able to be flattened
 * into an Android Parcel and rebuilt from it. Every subtype's writeToParcel writes its fields in a
 * fixed order, and its CREATOR reads them back in exactly that order, so the two must change
 * together. Registration also carries an optional channel reference on which commands can be sent
 * back. InteractionData packs each node's data into flat parallel arrays, together with the window
 * size and outline arrays that may be empty.
 */
package com.meta.spatial.uiunderstanding.crossprocess

import android.os.Parcel
import android.os.Parcelable
import com.meta.spatial.channels.ChannelCarrier
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.ChannelRef

// ---------------------------------------------------------------------------
// Messages
// ---------------------------------------------------------------------------

/** Sealed class for the messages exchanged between processes for cross-process UI understanding. */
sealed class CrossProcessUiMessage : ChannelMessage {

  /**
   * Registers a component and carries the channel on which CrossProcessUiCommands are sent back.
   */
  data class Registration(
      val componentName: String,
      override val responseChannel: ChannelRef<CrossProcessUiCommand>?,
  ) : CrossProcessUiMessage(), ChannelCarrier<CrossProcessUiCommand> {
    /**
     * Returns 0, declaring no special contents such as file descriptors; every subtype here does
     * the same.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
      // A null channel is written as a null parcelable and read back as null.
      dest.writeParcelable(responseChannel, flags)
    }

    companion object {
      @JvmField
      val CREATOR =
          object : Parcelable.Creator<Registration> {
            // The cast to ChannelRef of CrossProcessUiCommand cannot be checked because the
            // generic argument is erased at runtime. Registration's class loader is used to
            // resolve the concrete class stored in the parcel.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): Registration =
                Registration(
                    componentName = parcel.readString()!!,
                    responseChannel =
                        parcel.readParcelable<Parcelable>(Registration::class.java.classLoader)
                            as ChannelRef<CrossProcessUiCommand>?,
                )

            // Allocates a typed array filled with nulls, as the Parcelable.Creator contract
            // requires.
            override fun newArray(size: Int) = arrayOfNulls<Registration>(size)
          }
    }
  }

  /** Removes the registration of a component. */
  data class Unregistration(val componentName: String) : CrossProcessUiMessage() {
    override fun describeContents() = 0

    /**
     * Writes only the name, so the reader's single readString must stay in step with it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
    }

    companion object {
      @JvmField
      val CREATOR =
          object : Parcelable.Creator<Unregistration> {
            override fun createFromParcel(parcel: Parcel): Unregistration =
                Unregistration(componentName = parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Unregistration>(size)
          }
    }
  }

  /**
   * Interaction snapshot of a component: per-node ids, bounds, interactable flags, roles and
   * normalized range values, the window size, and optional outline data.
   */
  data class InteractionData(
      val componentName: String,
      val nodeIds: LongArray,
      val boundsData: IntArray,
      val interactableFlags: BooleanArray,
      val roleValues: IntArray,
      val normalizedRangeValues: FloatArray,
      val windowWidth: Int,
      val windowHeight: Int,
      /** Outline contour data; empty when not provided. */
      val outlineContourCounts: IntArray = IntArray(0),
      val outlineVertexCounts: IntArray = IntArray(0),
      val outlineVertices: FloatArray = FloatArray(0),
  ) : CrossProcessUiMessage() {
    /**
     * Derived from nodeIds alone; the lengths of the other arrays play no part in this count.
     */
    val nodeCount: Int
      get() = nodeIds.size

    override fun describeContents() = 0

    /**
     * The outline arrays are always written, even when they are empty, so createFromParcel can
     * read all eleven fields unconditionally.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
      dest.writeLongArray(nodeIds)
      dest.writeIntArray(boundsData)
      dest.writeBooleanArray(interactableFlags)
      dest.writeIntArray(roleValues)
      dest.writeFloatArray(normalizedRangeValues)
      dest.writeInt(windowWidth)
      dest.writeInt(windowHeight)
      dest.writeIntArray(outlineContourCounts)
      dest.writeIntArray(outlineVertexCounts)
      dest.writeFloatArray(outlineVertices)
    }

    /**
     * This override is needed because a data class's generated equals compares arrays by
     * reference. contentEquals compares arrays element by element instead. Float arrays are
     * compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is InteractionData) return false
      return componentName == other.componentName &&
          nodeIds.contentEquals(other.nodeIds) &&
          boundsData.contentEquals(other.boundsData) &&
          interactableFlags.contentEquals(other.interactableFlags) &&
          roleValues.contentEquals(other.roleValues) &&
          normalizedRangeValues.contentEquals(other.normalizedRangeValues) &&
          windowWidth == other.windowWidth &&
          windowHeight == other.windowHeight &&
          outlineContourCounts.contentEquals(other.outlineContourCounts) &&
          outlineVertexCounts.contentEquals(other.outlineVertexCounts) &&
          outlineVertices.contentEquals(other.outlineVertices)
    }

    /**
     * Hashes every field that equals compares, and uses content hashes for the arrays. This keeps
     * two instances that are equal in content at the same hash, each step being the previous
     * result times 31 plus the next field's hash.
     */
    override fun hashCode(): Int {
      var result = componentName.hashCode()
      result = 31 * result + nodeIds.contentHashCode()
      result = 31 * result + boundsData.contentHashCode()
      result = 31 * result + interactableFlags.contentHashCode()
      result = 31 * result + roleValues.contentHashCode()
      result = 31 * result + normalizedRangeValues.contentHashCode()
      result = 31 * result + windowWidth
      result = 31 * result + windowHeight
      result = 31 * result + outlineContourCounts.contentHashCode()
      result = 31 * result + outlineVertexCounts.contentHashCode()
      result = 31 * result + outlineVertices.contentHashCode()
      return result
    }

    companion object {
      @JvmField
      val CREATOR =
          object : Parcelable.Creator<InteractionData> {
            // createIntArray and its siblings return null only when a null array was written.
            // writeToParcel always writes non-null arrays, so the non-null assertions hold for
            // parcels produced by it.
            override fun createFromParcel(parcel: Parcel): InteractionData =
                InteractionData(
                    componentName = parcel.readString()!!,
                    nodeIds = parcel.createLongArray()!!,
                    boundsData = parcel.createIntArray()!!,
                    interactableFlags = parcel.createBooleanArray()!!,
                    roleValues = parcel.createIntArray()!!,
                    normalizedRangeValues = parcel.createFloatArray()!!,
                    windowWidth = parcel.readInt(),
                    windowHeight = parcel.readInt(),
                    outlineContourCounts = parcel.createIntArray()!!,
                    outlineVertexCounts = parcel.createIntArray()!!,
                    outlineVertices = parcel.createFloatArray()!!,
                )

            override fun newArray(size: Int) = arrayOfNulls<InteractionData>(size)
          }
    }
  }

  /**
   * Result of a slider action.
   * Carries the request sessionId so concurrent slider actions remain distinguishable.
   */
  data class SliderActionResult(
      val componentName: String,
      val sessionId: Long,
      val success: Boolean,
  ) : CrossProcessUiMessage() {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
      dest.writeLong(sessionId)
      // The Boolean is stored as an int, 1 or 0. The reader treats any nonzero value as true, so a
      // stored 2 would also decode as success.
      dest.writeInt(if (success) 1 else 0)
    }

    companion object {
      @JvmField
      val CREATOR =
          object : Parcelable.Creator<SliderActionResult> {
            override fun createFromParcel(parcel: Parcel): SliderActionResult =
                SliderActionResult(
                    componentName = parcel.readString()!!,
                    sessionId = parcel.readLong(),
                    success = parcel.readInt() != 0,
                )

            override fun newArray(size: Int) = arrayOfNulls<SliderActionResult>(size)
          }
    }
  }
}
