/*
 * Defines the Animated component, which stores six playback attributes (start time, paused time,
 * playback state, playback type, track and animation name) in a fixed slot layout. Each property
 * is a delegate bound to a registry id and a slot index from 0 to 5. The companion object supplies
 * the matching per-slot tables: keys, primitive types, names, metadata and a key-to-index lookup.
 * The companion's registry ids must exist before instances are built, since every delegate takes
 * its id from the companion. Slot order must stay the same across the delegates, keyToIndex and
 * every companion array.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class Animated(
    startTime: Long = -1L,
    pausedTime: Float = 0.0f,
    playbackState: PlaybackState = PlaybackState.PLAYING,
    playbackType: PlaybackType = PlaybackType.LOOP,
    track: Int = 0,
    animationName: String = "",
) : ComponentBase() {
  override var cachable = CB_EnableCaching

  // The layout must exist before the attribute delegates are created.
  init {
    // Six is the slot count and must equal attributeCount() and one more than the highest delegate
    // index (5).
    initLayout(6)
  }

  /**
   * The third argument is the slot index; keyToIndex must return this same number for the matching
   * id.
   */
  var startTime by LongAttribute(startTimeId, this, 0, startTime)

  var pausedTime by FloatAttribute(pausedTimeId, this, 1, pausedTime)

  /**
   * Enum attributes take the enum class so stored values can be turned back into PlaybackState
   * constants.
   */
  var playbackState by
      EnumAttribute(playbackStateId, this, 2, PlaybackState::class.java, playbackState)

  var playbackType by
      EnumAttribute(playbackTypeId, this, 3, PlaybackType::class.java, playbackType)

  var track by IntAttribute(trackId, this, 4, track)

  var animationName by StringAttribute(animationNameId, this, 5, animationName)

  /**
   * typeID returns the companion's registry id, so every Animated instance reports the same type
   * id.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("Animated")

    /**
     * Builds an instance with all constructor defaults: startTime -1, pausedTime 0, PLAYING, LOOP,
     * track 0 and an empty name.
     */
    override val createDefaultInstance = { Animated() }

    val startTimeId = SpatialIdRegistry.attribute("Animated", "startTime")

    val pausedTimeId = SpatialIdRegistry.attribute("Animated", "pausedTime")

    val playbackStateId = SpatialIdRegistry.attribute("Animated", "playbackState")

    val playbackTypeId = SpatialIdRegistry.attribute("Animated", "playbackType")

    val trackId = SpatialIdRegistry.attribute("Animated", "track")

    val animationNameId = SpatialIdRegistry.attribute("Animated", "animationName")

    override fun attributeCount(): Int = 6

    /**
     * The entries sum to six, matching attributeCount().
     */
    val attributeTypeCounts_ = intArrayOf(3, 1, 1, 1)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * Entry i is the id for slot i, in the same order as attributeTypes_ and attributeNames_.
     */
    val attributeKeys_ =
        intArrayOf(
            startTimeId,
            pausedTimeId,
            playbackStateId,
            playbackTypeId,
            trackId,
            animationNameId,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Both enum attributes are recorded as INT, so their primitive type alone does not show that
     * they hold enums.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.LONG.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
        )

    override fun attributeTypes(): IntArray = attributeTypes_

    /**
     * Only the two enum-backed ids appear here; this map ties their INT storage back to their enum
     * classes.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(playbackStateId to PlaybackState::class.java, playbackTypeId to PlaybackType::class.java)

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_ =
        mapOf(
            "startTime" to startTimeId,
            "pausedTime" to pausedTimeId,
            "playbackState" to playbackStateId,
            "playbackType" to playbackTypeId,
            "track" to trackId,
            "animationName" to animationNameId,
        )

    /**
     * Returns null for any name not among the six listed, such as a misspelled key.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The enum attributes are registered as INT here as well, in line with attributeTypes_.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            startTimeId to Pair(RegisteredAttributeType.LONG, "startTime"),
            pausedTimeId to Pair(RegisteredAttributeType.FLOAT, "pausedTime"),
            playbackStateId to Pair(RegisteredAttributeType.INT, "playbackState"),
            playbackTypeId to Pair(RegisteredAttributeType.INT, "playbackType"),
            trackId to Pair(RegisteredAttributeType.INT, "track"),
            animationNameId to Pair(RegisteredAttributeType.STRING, "animationName"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    val attributeNames_ =
        arrayOf(
            "startTime",
            "pausedTime",
            "playbackState",
            "playbackType",
            "track",
            "animationName",
        )

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Turns a registry id into its slot index, for example trackId gives 4; any other id gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          startTimeId -> 0
          pausedTimeId -> 1
          playbackStateId -> 2
          playbackTypeId -> 3
          trackId -> 4
          animationNameId -> 5
          else -> -1
        }

    /**
     * One data holder per attribute, each keyed by that attribute's id and built once in the
     * companion.
     */
    val startTimeData = LongAttributeData(startTimeId)

    val pausedTimeData = FloatAttributeData(pausedTimeId)

    val playbackStateData = EnumAttributeData(playbackStateId)

    val playbackTypeData = EnumAttributeData(playbackTypeId)

    val trackData = IntAttributeData(trackId)

    val animationNameData = StringAttributeData(animationNameId)
  }
}
