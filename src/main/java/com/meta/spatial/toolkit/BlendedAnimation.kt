/*
 * Declares a five-attribute animation component whose values live in a ComponentBase layout rather
 * than in ordinary backing fields. The companion describes that layout to the framework:
 * registered ids, primitive types, names, enum classes and slot positions, all kept in one fixed
 * order from playbackState to blendDurationMs. An instance calls initLayout first, then builds one
 * attribute delegate per slot, and the public properties read and write through those delegates.
 * Adding or reordering an attribute means changing every parallel table, the count, keyToIndex and
 * the delegate indices together.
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
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class BlendedAnimation
@JvmOverloads
constructor(
    playbackState: BlendedPlaybackState = BlendedPlaybackState.PLAYING,
    playbackSpeed: Float = 1.0f,
    playbackType: BlendedPlaybackType = BlendedPlaybackType.LOOP,
    track: Int = 0,
    blendDurationMs: Int = 200,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = SpatialIdRegistry.component("BlendedAnimation")
    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Turns a registered attribute id into its slot position, which must equal the index passed to
     * the matching delegate; for example trackId gives 3, the same slot trackDelegate uses. Ids
     * from any other component fall through to -1.
     */
    override fun keyToIndex(key: Int): Int {
      return if (key == BlendedAnimation.playbackStateId) {
        0
      } else if (key == BlendedAnimation.playbackSpeedId) {
        1
      } else if (key == BlendedAnimation.playbackTypeId) {
        2
      } else if (key == BlendedAnimation.trackId) {
        3
      } else if (key == BlendedAnimation.blendDurationMsId) {
        4
      } else {
        -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * Builds an instance with every constructor default: playing, speed 1.0, looping, track 0 and
     * a 200 ms blend.
     */
    override val createDefaultInstance: () -> BlendedAnimation = { BlendedAnimation() }

    /**
     * Each id is looked up by component and attribute name, so these strings must match the ones
     * in the name tables below.
     */
    val playbackStateId: Int = SpatialIdRegistry.attribute("BlendedAnimation", "playbackState")

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData():
        Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val playbackSpeedId: Int = SpatialIdRegistry.attribute("BlendedAnimation", "playbackSpeed")

    /**
     * Must equal the argument to initLayout and the length of each per-attribute array.
     */
    override fun attributeCount(): Int = 5

    val playbackTypeId: Int = SpatialIdRegistry.attribute("BlendedAnimation", "playbackType")

    val trackId: Int = SpatialIdRegistry.attribute("BlendedAnimation", "track")

    val blendDurationMsId: Int = SpatialIdRegistry.attribute("BlendedAnimation", "blendDurationMs")

    /**
     * The counts line up with the types below: the four INT-primitive attributes in the first
     * entry and the single FLOAT in the third.
     */
    private val attributeTypeCounts_: IntArray = intArrayOf(4, 0, 1, 0)

    /**
     * Built from the id fields, which the companion initializes in declaration order, so those
     * declarations must stay above this and the other tables or they would be read as 0.
     */
    private val attributeKeys_: IntArray =
        intArrayOf(playbackStateId, playbackSpeedId, playbackTypeId, trackId, blendDurationMsId)

    /**
     * Both enum attributes are stored as INT here; enumClassesMap_ supplies the classes needed to
     * turn them back into BlendedPlaybackState and BlendedPlaybackType.
     */
    private val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    private val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            BlendedAnimation.playbackStateId to BlendedPlaybackState::class.java,
            BlendedAnimation.playbackTypeId to BlendedPlaybackType::class.java,
        )

    private val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "playbackState" to BlendedAnimation.playbackStateId,
            "playbackSpeed" to BlendedAnimation.playbackSpeedId,
            "playbackType" to BlendedAnimation.playbackTypeId,
            "track" to BlendedAnimation.trackId,
            "blendDurationMs" to BlendedAnimation.blendDurationMsId,
        )

    private val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            BlendedAnimation.playbackStateId to
                Pair(RegisteredAttributeType.INT, "playbackState"),
            BlendedAnimation.playbackSpeedId to
                Pair(RegisteredAttributeType.FLOAT, "playbackSpeed"),
            BlendedAnimation.playbackTypeId to
                Pair(RegisteredAttributeType.INT, "playbackType"),
            BlendedAnimation.trackId to Pair(RegisteredAttributeType.INT, "track"),
            BlendedAnimation.blendDurationMsId to
                Pair(RegisteredAttributeType.INT, "blendDurationMs"),
        )

    private val attributeNames_: Array<String> =
        arrayOf("playbackState", "playbackSpeed", "playbackType", "track", "blendDurationMs")

    /**
     * One data handle per attribute, each created from its id; the two enums use EnumAttributeData
     * even though their primitive type is INT.
     */
    val playbackStateData: EnumAttributeData = EnumAttributeData(playbackStateId)

    val playbackSpeedData: FloatAttributeData = FloatAttributeData(playbackSpeedId)

    val playbackTypeData: EnumAttributeData = EnumAttributeData(playbackTypeId)

    val trackData: IntAttributeData = IntAttributeData(trackId)

    val blendDurationMsData: IntAttributeData = IntAttributeData(blendDurationMsId)
  }

  // Takes the shared CB_EnableCaching setting and, being a var, can be changed per instance.
  override var cachable: Boolean = CB_EnableCaching

  // The layout must exist before the attribute delegates are created.
  init {
    // The 5 matches attributeCount and the five delegate slots 0 to 4.
    initLayout(5)
  }

  // Each delegate binds an attribute id, this component, its slot index and the constructor's
  // initial value; the slot must match what keyToIndex returns for that id.
  private val playbackStateDelegate =
      EnumAttribute(
          BlendedAnimation.playbackStateId,
          this,
          0,
          BlendedPlaybackState::class.java,
          playbackState,
      )
  private val playbackSpeedDelegate =
      FloatAttribute(BlendedAnimation.playbackSpeedId, this, 1, playbackSpeed)
  private val playbackTypeDelegate =
      EnumAttribute(
          BlendedAnimation.playbackTypeId,
          this,
          2,
          BlendedPlaybackType::class.java,
          playbackType,
      )
  private val trackDelegate = IntAttribute(BlendedAnimation.trackId, this, 3, track)
  private val blendDurationMsDelegate =
      IntAttribute(BlendedAnimation.blendDurationMsId, this, 4, blendDurationMs)

  // Reads and writes go through the delegate, so the value is held in the layout slot, not in a
  // field of this class.
  var playbackState: BlendedPlaybackState by playbackStateDelegate

  var playbackSpeed: Float by playbackSpeedDelegate

  var playbackType: BlendedPlaybackType by playbackTypeDelegate

  var track: Int by trackDelegate

  var blendDurationMs: Int by blendDurationMsDelegate

  override fun typeID(): Int = BlendedAnimation.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
