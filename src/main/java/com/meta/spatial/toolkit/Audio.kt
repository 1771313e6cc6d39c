/*
 * Defines an entity component that holds a sound's asset URI, volume, pitch, looping flag and
 * playback state in five indexed attribute slots. Each property is a delegate bound to a registry
 * attribute id and a fixed slot index, and the slot count is reserved in init before those
 * delegates are built. The companion registers the ids by name and exposes parallel tables of
 * keys, primitive types, names and metadata, all in the same slot order. It also maps ids and name
 * strings back to slots.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

/**
 * Audio component for playing spatial sounds.
 * @property audio - The sound asset URI
 * @property volume - The volume of the sound
 * @property pitch - The pitch of the sound
 * @property looping - Whether the sound should loop
 * @property playbackState - The playback state of the sound
 */
class Audio
/**
 * JvmOverloads lets Java callers omit trailing arguments, which then take the defaults listed
 * below.
 */
@JvmOverloads
constructor(
    audio: Uri = Uri.parse(""),
    volume: Float = 1f,
    pitch: Float = 1f,
    looping: Boolean = false,
    playbackState: AudioPlaybackState = AudioPlaybackState.PLAYING
) : ComponentBase() {
    override var cachable: Boolean = CB_EnableCaching

    // The count of 5 matches attributeCount() and covers the slot indexes 0 to 4 passed to the
    // delegates below.
    init {
        // Reserve one slot per attribute before the delegates are created
        initLayout(5)
    }

    /**
     * Delegate for managing the audio property
     */
    var audio: Uri by URIAttribute(audioId, this, 0, audio)

    /**
     * Delegate for managing the volume property
     */
    var volume: Float by FloatAttribute(volumeId, this, 1, volume)

    /**
     * Delegate for managing the pitch property
     */
    var pitch: Float by FloatAttribute(pitchId, this, 2, pitch)

    /**
     * Delegate for managing the looping property
     */
    var looping: Boolean by BooleanAttribute(loopingId, this, 3, looping)

    /**
     * Delegate for managing the playbackState property
     */
    var playbackState: AudioPlaybackState by
        EnumAttribute(playbackStateId, this, 4, AudioPlaybackState::class.java, playbackState)

    // Returns the component id registered under the name "Audio" in the companion.
    override fun typeID(): Int = id

    override fun companion(): ComponentCompanion = Companion

    override fun companionUnsafe(): ComponentCompanion = Companion

    /** Companion object for Audio component */
    companion object : ComponentCompanion {
        override val id: Int = SpatialIdRegistry.component("Audio")
        val audioId: Int = SpatialIdRegistry.attribute("Audio", "audio")
        val volumeId: Int = SpatialIdRegistry.attribute("Audio", "volume")
        val pitchId: Int = SpatialIdRegistry.attribute("Audio", "pitch")
        val loopingId: Int = SpatialIdRegistry.attribute("Audio", "looping")
        val playbackStateId: Int = SpatialIdRegistry.attribute("Audio", "playbackState")
        val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 2, 1)
        val attributeKeys_: IntArray =
            intArrayOf(audioId, volumeId, pitchId, loopingId, playbackStateId)
        /**
         * Positions follow attributeKeys_, so each entry is the storage primitive for the key at
         * the same index. Looping and playbackState are both stored as INT.
         */
        val attributeTypes_: IntArray = intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )
        /**
         * Only playbackState is an enum, so this gives the class for turning its stored INT back
         * into an AudioPlaybackState.
         */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
            mapOf(playbackStateId to AudioPlaybackState::class.java)
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
            "audio" to audioId,
            "volume" to volumeId,
            "pitch" to pitchId,
            "looping" to loopingId,
            "playbackState" to playbackStateId,
        )
        /**
         * Looping is registered here as BOOLEAN even though its storage primitive in
         * attributeTypes_ is INT.
         */
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
            audioId to Pair(RegisteredAttributeType.URI, "audio"),
            volumeId to Pair(RegisteredAttributeType.FLOAT, "volume"),
            pitchId to Pair(RegisteredAttributeType.FLOAT, "pitch"),
            loopingId to Pair(RegisteredAttributeType.BOOLEAN, "looping"),
            playbackStateId to Pair(RegisteredAttributeType.INT, "playbackState"),
        )
        val attributeNames_: Array<String> =
            arrayOf("audio", "volume", "pitch", "looping", "playbackState")
        /**
         * Builds an instance with every default: volume 1, pitch 1, no looping and state PLAYING.
         */
        override val createDefaultInstance: () -> Audio = {
            Audio()
        }
        val audioData: URIAttributeData = URIAttributeData(audioId)
        val volumeData: FloatAttributeData = FloatAttributeData(volumeId)
        val pitchData: FloatAttributeData = FloatAttributeData(pitchId)
        val loopingData: BooleanAttributeData = BooleanAttributeData(loopingId)
        val playbackStateData: EnumAttributeData = EnumAttributeData(playbackStateId)

        override fun attributeNames(): Array<String> = attributeNames_

        /**
         * Returns the slot index each delegate was given. For example, pitchId gives 2, the index
         * the pitch delegate uses, and any unregistered key gives -1.
         */
        override fun keyToIndex(key: Int): Int {
            return when (key) {
                audioId -> 0
                volumeId -> 1
                pitchId -> 2
                loopingId -> 3
                playbackStateId -> 4
                else -> -1
            }
        }

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
            attrMetaData_

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        /**
         * The lookup is an exact, case-sensitive map get, so "volume" gives volumeId while
         * "Volume" gives null.
         */
        override fun keyStringToKeyIntMap(keyString: String): Int? =
            keyStringToKeyIntMap_[keyString]

        /**
         * Must agree with initLayout(5) and with the lengths of attributeKeys_, attributeTypes_
         * and attributeNames_, which all hold five entries.
         */
        override fun attributeCount(): Int = 5
    }
}
