/*
 * Declares a panel-resize component whose nine settings live in attribute storage managed by
 * ComponentBase rather than in plain fields. Each property delegate reads and writes one slot,
 * chosen by a registry id and a position from 0 to 8. The companion registers those ids by name
 * and publishes parallel tables of keys, primitive types, names and enum classes that describe the
 * same nine slots in the same order. Because the tables and delegate positions are kept in step by
 * hand, adding or reordering an attribute means editing every table, the keyToIndex chain and the
 * initLayout count together.
 */
package com.meta.spatial.isdk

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
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * Every constructor argument only seeds its attribute's starting value; after construction the
 * values are read and written through the delegates below, and JvmOverloads lets Java callers omit
 * trailing arguments.
 */
class IsdkPanelResize @JvmOverloads constructor(
    enabled: Boolean = true,
    resizeMode: ResizeMode = ResizeMode.Simple,
    minDimensions: Vector2 = Vector2(0.3f, 0.3f),
    maxDimensions: Vector2 = Vector2(1.5f, 1.5f),
    preserveAspectRatio: Boolean = true,
    resizeSensitivity: Float = 1.0f,
    smoothingEnabled: Boolean = true,
    smoothingDecayCoefficient: Float = 15.0f,
    activeResizeCorner: ResizeCornerState = ResizeCornerState.NONE
) : ComponentBase() {

  /**
   * Takes its caching flag from the shared CB_EnableCaching setting, so this component has no
   * caching rule of its own.
   */
  override var cachable: Boolean = CB_EnableCaching

  // The layout must exist before the attribute delegates are created.
  init {
    // The count 9 must equal attributeCount() and be one more than the highest delegate position
    // (8), or a delegate would address a slot outside the layout.
    initLayout(9)
  }
  
  /**
   * The third argument is the slot position; it must match the value keyToIndex returns for the
   * same id, here 0 for enabledId.
   */
  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)
  
  /**
   * Enum attributes are stored as INT primitives in attributeTypes_, and enumClassesMap_ supplies
   * ResizeMode so the stored value can be read back as an enum.
   */
  var resizeMode: ResizeMode by EnumAttribute(resizeModeId, this, 1, ResizeMode::class.java, resizeMode)
  
  /**
   * Nothing here checks that minDimensions stays below maxDimensions; the defaults are 0.3 by 0.3
   * and 1.5 by 1.5.
   */
  var minDimensions: Vector2 by Vector2Attribute(minDimensionsId, this, 2, minDimensions)
  
  var maxDimensions: Vector2 by Vector2Attribute(maxDimensionsId, this, 3, maxDimensions)
  
  var preserveAspectRatio: Boolean by BooleanAttribute(preserveAspectRatioId, this, 4, preserveAspectRatio)
  
  var resizeSensitivity: Float by FloatAttribute(resizeSensitivityId, this, 5, resizeSensitivity)
  
  var smoothingEnabled: Boolean by BooleanAttribute(smoothingEnabledId, this, 6, smoothingEnabled)
  
  var smoothingDecayCoefficient: Float by FloatAttribute(smoothingDecayCoefficientId, this, 7, smoothingDecayCoefficient)
  
  var activeResizeCorner: ResizeCornerState by EnumAttribute(activeResizeCornerId, this, 8, ResizeCornerState::class.java, activeResizeCorner)
  
  /**
   * Instance and companion both report the registry id from the companion, so every
   * IsdkPanelResize shares one type id.
   */
  override fun typeID(): Int = id
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion = Companion
  
  companion object : ComponentCompanion{
    /**
     * Registering by the string name gives the component its int id; each attribute id below is
     * registered under the pair of component name and attribute name.
     */
    override val id: Int = SpatialIdRegistry.component("IsdkPanelResize")
    val enabledId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "enabled")
    val resizeModeId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "resizeMode")
    val minDimensionsId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "minDimensions")
    val maxDimensionsId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "maxDimensions")
    val preserveAspectRatioId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "preserveAspectRatio")
    val resizeSensitivityId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "resizeSensitivity")
    val smoothingEnabledId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "smoothingEnabled")
    val smoothingDecayCoefficientId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "smoothingDecayCoefficient")
    val activeResizeCornerId: Int = SpatialIdRegistry.attribute("IsdkPanelResize", "activeResizeCorner")
    /**
     * The 5 matches the five entries typed INT in attributeTypes_ (three booleans and two enums);
     * the 6 equals the two FLOAT entries plus two components for each of the two VECTOR2 entries.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(5, 0, 6, 0)
    /**
     * Order here is the slot order: position i in this array, in attributeTypes_ and in
     * attributeNames_ all describe the attribute whose delegate uses index i.
     */
    val attributeKeys_: IntArray = intArrayOf(enabledId, resizeModeId, minDimensionsId, maxDimensionsId, preserveAspectRatioId, resizeSensitivityId, smoothingEnabledId, smoothingDecayCoefficientId, activeResizeCornerId)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.INT.ordinal)
    val enumClassesMap_ : Map<Int,Class<out Enum<*>>> = mapOf(resizeModeId to ResizeMode::class.java, activeResizeCornerId to ResizeCornerState::class.java)
    val keyStringToKeyIntMap_ : Map<String,Int> = mapOf("enabled" to enabledId, "resizeMode" to resizeModeId, "minDimensions" to minDimensionsId, "maxDimensions" to maxDimensionsId, "preserveAspectRatio" to preserveAspectRatioId, "resizeSensitivity" to resizeSensitivityId, "smoothingEnabled" to smoothingEnabledId, "smoothingDecayCoefficient" to smoothingDecayCoefficientId, "activeResizeCorner" to activeResizeCornerId)
    /**
     * Unlike attributeTypes_, booleans are tagged BOOLEAN here while enums are tagged INT, so the
     * two tables differ for slots 0, 4 and 6.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"), resizeModeId to Pair(RegisteredAttributeType.INT, "resizeMode"), minDimensionsId to Pair(RegisteredAttributeType.VECTOR2, "minDimensions"), maxDimensionsId to Pair(RegisteredAttributeType.VECTOR2, "maxDimensions"), preserveAspectRatioId to Pair(RegisteredAttributeType.BOOLEAN, "preserveAspectRatio"), resizeSensitivityId to Pair(RegisteredAttributeType.FLOAT, "resizeSensitivity"), smoothingEnabledId to Pair(RegisteredAttributeType.BOOLEAN, "smoothingEnabled"), smoothingDecayCoefficientId to Pair(RegisteredAttributeType.FLOAT, "smoothingDecayCoefficient"), activeResizeCornerId to Pair(RegisteredAttributeType.INT, "activeResizeCorner"))
    val attributeNames_: Array<String> = arrayOf("enabled", "resizeMode", "minDimensions", "maxDimensions", "preserveAspectRatio", "resizeSensitivity", "smoothingEnabled", "smoothingDecayCoefficient", "activeResizeCorner")
    /**
     * A default instance takes every constructor default, for example Simple mode, sensitivity 1.0
     * and no active corner.
     */
    override val createDefaultInstance: () -> IsdkPanelResize = {IsdkPanelResize()}
    /**
     * Each data object is built once per attribute from its registered id and shared by the whole
     * class through the companion.
     */
    val enabledData = BooleanAttributeData(enabledId)
    val resizeModeData = EnumAttributeData(resizeModeId)
    val minDimensionsData = Vector2AttributeData(minDimensionsId)
    val maxDimensionsData = Vector2AttributeData(maxDimensionsId)
    val preserveAspectRatioData = BooleanAttributeData(preserveAspectRatioId)
    val resizeSensitivityData = FloatAttributeData(resizeSensitivityId)
    val smoothingEnabledData = BooleanAttributeData(smoothingEnabledId)
    val smoothingDecayCoefficientData = FloatAttributeData(smoothingDecayCoefficientId)
    val activeResizeCornerData = EnumAttributeData(activeResizeCornerId)
    override fun attributeNames(): Array<String> {return attributeNames_}
    /**
     * Walks the ids in slot order; for instance resizeSensitivityId yields 5, the same position
     * its delegate passes.
     */
    override fun keyToIndex(key: Int): Int {if (key == enabledId) return 0
      if (key == resizeModeId) return 1
      if (key == minDimensionsId) return 2
      if (key == maxDimensionsId) return 3
      if (key == preserveAspectRatioId) return 4
      if (key == resizeSensitivityId) return 5
      if (key == smoothingEnabledId) return 6
      if (key == smoothingDecayCoefficientId) return 7
      if (key == activeResizeCornerId) return 8
    // Any id not registered for this component falls through to -1.
    return -1}
    /**
     * Returns null for a name that is not one of the nine attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {return keyStringToKeyIntMap_[keyString]}
    override fun attributeCount(): Int {return 9}
    override fun attributeTypeCounts(): IntArray {return attributeTypeCounts_}
    override fun attributeKeys(): IntArray {return attributeKeys_}
    override fun attributeTypes(): IntArray {return attributeTypes_}
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> { return attrMetaData_}
    override fun enumClassesMap(): Map<Int,Class<out Enum<*>>> {return enumClassesMap_}
    
  }
}
