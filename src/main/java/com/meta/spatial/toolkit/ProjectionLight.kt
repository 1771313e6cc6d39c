/*
 * ProjectionLight is a component holding nine light settings, each stored through an attribute
 * delegate that reads and writes a numbered slot in a layout sized by attributeCount. The
 * companion registers the component id and one id per attribute with SpatialIdRegistry, then
 * exposes parallel tables of keys, primitive types, names, metadata and enum classes, plus a
 * key-to-slot lookup. All of them list the attributes in one order, from sourcePanel at slot 0 to
 * useGpuSampling at slot 8. The slot numbers passed to the delegates, keyToIndex and every array
 * position must stay aligned.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

/**
 * Constructor arguments only seed the delegates below; with no arguments, sourcePanel is the null
 * entity, the light type is POINT and sampleMipLevel is -1.
 */
public class ProjectionLight(
    sourcePanel: Entity = Entity.nullEntity(),
    lightType: LightType = LightType.POINT,
    intensity: Float = 1.0f,
    range: Float = 5.0f,
    smoothingSpeed: Float = 0.15f,
    jitterEnabled: Boolean = true,
    sampleMipLevel: Int = -1,
    enabled: Boolean = true,
    useGpuSampling: Boolean = false,
) : ComponentBase() {
  /**
   * Takes its value from the shared CB_EnableCaching flag instead of being chosen per instance.
   */
  override var cachable: Boolean = CB_EnableCaching
  init {
    // Kotlin runs init blocks and property initializers in textual order, so this block must stay
    // above the delegated properties; that way the nine-slot layout exists before any delegate is
    // created.
    initLayout(ProjectionLight.attributeCount())
  }

  /**
   * The integer after `this` in each delegate is the slot index: 0 here, through 8 for
   * useGpuSampling. It must equal what keyToIndex returns for the same id.
   */
  public var sourcePanel: Entity by EntityAttribute(
      ProjectionLight.sourcePanelId,
      this,
      0,
      sourcePanel,
  )

  /** Type of Light to render */
  public var lightType: LightType by EnumAttribute(
      ProjectionLight.lightTypeId,
      this,
      1,
      LightType::class.java,
      lightType,
  )

  /** Intensity of the light source */
  public var intensity: Float by FloatAttribute(ProjectionLight.intensityId, this, 2, intensity)

  /** Range/reach of the light */
  public var range: Float by FloatAttribute(ProjectionLight.rangeId, this, 3, range)

  /** Interpolation factor for smooth color transitions */
  public var smoothingSpeed: Float by FloatAttribute(ProjectionLight.smoothingSpeedId, this, 4, smoothingSpeed)

  /** Enable temporal jittering */
  public var jitterEnabled: Boolean by BooleanAttribute(
      ProjectionLight.jitterEnabledId,
      this,
      5,
      jitterEnabled,
  )

  /** Mip level override used for sampling */
  public var sampleMipLevel: Int by IntAttribute(
      ProjectionLight.sampleMipLevelId,
      this,
      6,
      sampleMipLevel,
  )

  /** Enables or disables the projection */
  public var enabled: Boolean by BooleanAttribute(ProjectionLight.enabledId, this, 7, enabled)

  /** Use GPU for sampling */
  public var useGpuSampling: Boolean by BooleanAttribute(
      ProjectionLight.useGpuSamplingId,
      this,
      8,
      useGpuSampling,
  )

  public companion object : ComponentCompanion {
    // The component id is looked up by the "ProjectionLight" name, and typeID reports it for every
    // instance.
    public override val id: Int = SpatialIdRegistry.component("ProjectionLight")

    // Builds an instance with every constructor default.
    override val createDefaultInstance: () -> ProjectionLight = { ProjectionLight() }

    // Each attribute id is registered under the component name plus the attribute's string name;
    // the same strings must appear in keyStringToKeyIntMap_, attrMetaData_ and attributeNames_.
    public val sourcePanelId: Int = SpatialIdRegistry.attribute("ProjectionLight", "sourcePanel")

    public val lightTypeId: Int = SpatialIdRegistry.attribute("ProjectionLight", "lightType")

    public val intensityId: Int = SpatialIdRegistry.attribute("ProjectionLight", "intensity")

    public val rangeId: Int = SpatialIdRegistry.attribute("ProjectionLight", "range")

    public val smoothingSpeedId: Int = SpatialIdRegistry.attribute("ProjectionLight", "smoothingSpeed")

    public val jitterEnabledId: Int = SpatialIdRegistry.attribute("ProjectionLight", "jitterEnabled")

    public val sampleMipLevelId: Int = SpatialIdRegistry.attribute("ProjectionLight", "sampleMipLevel")

    public val enabledId: Int = SpatialIdRegistry.attribute("ProjectionLight", "enabled")

    public val useGpuSamplingId: Int = SpatialIdRegistry.attribute("ProjectionLight", "useGpuSampling")

    // One typed data descriptor wraps each attribute id; its class follows the attribute's kind,
    // with EnumAttributeData for lightType.
    public val sourcePanelData: EntityAttributeData = EntityAttributeData(sourcePanelId)

    public val lightTypeData: EnumAttributeData = EnumAttributeData(lightTypeId)

    public val intensityData: FloatAttributeData = FloatAttributeData(intensityId)

    public val rangeData: FloatAttributeData = FloatAttributeData(rangeId)

    public val smoothingSpeedData: FloatAttributeData = FloatAttributeData(smoothingSpeedId)

    public val jitterEnabledData: BooleanAttributeData = BooleanAttributeData(jitterEnabledId)

    public val sampleMipLevelData: IntAttributeData = IntAttributeData(sampleMipLevelId)

    public val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    public val useGpuSamplingData: BooleanAttributeData = BooleanAttributeData(useGpuSamplingId)

    // The entries sum to 9, matching attributeCount. attributeTypes_ holds five INT, one ENTITY
    // and three FLOAT primitives.
    public val attributeTypeCounts_: IntArray = intArrayOf(5, 1, 3, 0)

    // Position in this array is the slot index; for example, rangeId sits at position 3, as
    // keyToIndex returns for it.
    public val attributeKeys_: IntArray =
        intArrayOf(
            sourcePanelId,
            lightTypeId,
            intensityId,
            rangeId,
            smoothingSpeedId,
            jitterEnabledId,
            sampleMipLevelId,
            enabledId,
            useGpuSamplingId,
        )

    // The enum and all three booleans occupy INT primitives here, so these entries differ from the
    // BOOLEAN kinds recorded in attrMetaData_.
    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    // Only lightType is an enum attribute, so the map has one entry, pairing its id with the
    // LightType class.
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(lightTypeId to LightType::class.java)

    // Maps each string name to its attribute id; keyStringToKeyIntMap reads from it.
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "sourcePanel" to sourcePanelId,
            "lightType" to lightTypeId,
            "intensity" to intensityId,
            "range" to rangeId,
            "smoothingSpeed" to smoothingSpeedId,
            "jitterEnabled" to jitterEnabledId,
            "sampleMipLevel" to sampleMipLevelId,
            "enabled" to enabledId,
            "useGpuSampling" to useGpuSamplingId,
        )

    // Records the registered kind and name for each id. Booleans are tagged BOOLEAN and lightType
    // INT.
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            sourcePanelId to Pair(RegisteredAttributeType.ENTITY, "sourcePanel"),
            lightTypeId to Pair(RegisteredAttributeType.INT, "lightType"),
            intensityId to Pair(RegisteredAttributeType.FLOAT, "intensity"),
            rangeId to Pair(RegisteredAttributeType.FLOAT, "range"),
            smoothingSpeedId to Pair(RegisteredAttributeType.FLOAT, "smoothingSpeed"),
            jitterEnabledId to Pair(RegisteredAttributeType.BOOLEAN, "jitterEnabled"),
            sampleMipLevelId to Pair(RegisteredAttributeType.INT, "sampleMipLevel"),
            enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
            useGpuSamplingId to Pair(RegisteredAttributeType.BOOLEAN, "useGpuSampling"),
        )

    public val attributeNames_: Array<String> =
        arrayOf(
            "sourcePanel",
            "lightType",
            "intensity",
            "range",
            "smoothingSpeed",
            "jitterEnabled",
            "sampleMipLevel",
            "enabled",
            "useGpuSampling",
        )

    public override fun attributeNames(): Array<String> = attributeNames_

    // Returns the slot for a registered id; for example, enabledId gives 7. Any id from another
    // component gives -1.
    public override fun keyToIndex(key: Int): Int = when (key) {
        sourcePanelId -> 0
        lightTypeId -> 1
        intensityId -> 2
        rangeId -> 3
        smoothingSpeedId -> 4
        jitterEnabledId -> 5
        sampleMipLevelId -> 6
        enabledId -> 7
        useGpuSamplingId -> 8
        else -> -1
      }

    public override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    public override fun attributeKeys(): IntArray = attributeKeys_

    public override fun attributeTypes(): IntArray = attributeTypes_

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Returns null when the string matches no attribute name.
    public override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    // Fixed at 9, the length of attributeKeys_, attributeTypes_ and attributeNames_; it sizes the
    // layout in init.
    public override fun attributeCount(): Int = 9
  }

  public override fun typeID(): Int = id

  /**
   * Both companion accessors return the same companion object.
   */
  public override fun companion(): ComponentCompanion = ProjectionLight

  public override fun companionUnsafe(): ComponentCompanion = ProjectionLight
}
