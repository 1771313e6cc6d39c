/*
 * Defines a component with one attribute, state, of type CreatorVisibilityState, which defaults to
 * CREATOR_ONLY_VISIBLE. The companion registers the component id and the state attribute id with
 * SpatialIdRegistry. It also exposes parallel tables of keys, types, names, metadata and enum
 * class, and each of these describes that one attribute at index 0. The layout size set in init,
 * keyToIndex and the delegate's index must stay in step if attributes are added.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry

class CreatorVisibility(state: CreatorVisibilityState = CreatorVisibilityState.CREATOR_ONLY_VISIBLE) : ComponentBase() {

	override var cachable: Boolean = CB_EnableCaching

	override fun typeID(): Int { return CreatorVisibility.id }

	override fun companion(): ComponentCompanion { return Companion }

	override fun companionUnsafe(): ComponentCompanion { return Companion }


	companion object : ComponentCompanion {

		override val id: Int = SpatialIdRegistry.component("CreatorVisibility")

		val stateId: Int = SpatialIdRegistry.attribute("CreatorVisibility", "state")

		/**
		 * One count per slot: the single 1 in the first slot is the one attribute, stored as an
		 * INT primitive, as attributeTypes_ records.
		 */
		val attributeTypeCounts_ = intArrayOf(
			1, 0, 0, 0
		)

		val attributeKeys_ = intArrayOf(
			CreatorVisibility.stateId
		)

		val attributeTypes_ = intArrayOf(
			AttributePrimitive.INT.ordinal
		)

		/**
		 * Links the attribute id to the enum class, so the value stored as an INT can be read back
		 * as a CreatorVisibilityState.
		 */
		val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>(
			CreatorVisibility.stateId to CreatorVisibilityState::class.java
		)

		val keyStringToKeyIntMap_ = mapOf<String, Int>(
			"state" to CreatorVisibility.stateId
		)

		val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(
			CreatorVisibility.stateId to Pair(
				RegisteredAttributeType.INT, "state")
		)

		val attributeNames_ = arrayOf("state")

		override val createDefaultInstance: () -> CreatorVisibility = { CreatorVisibility() }

		override fun attributeNames(): Array<String> { return CreatorVisibility.attributeNames_ }

		/**
		 * Turns an attribute id into its slot index: stateId gives 0, and any other id gives -1.
		 */
		override fun keyToIndex(key: Int): Int {
			when (key) {
				CreatorVisibility.stateId -> { return 0  }
				else -> { return -1  }
			}
		}

		override fun attributeTypeCounts(): IntArray { return CreatorVisibility.attributeTypeCounts_ }
		override fun attributeKeys(): IntArray { return CreatorVisibility.attributeKeys_ }
		override fun attributeTypes(): IntArray { return CreatorVisibility.attributeTypes_ }
		override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> { return CreatorVisibility.attrMetaData_ }
		override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> { return CreatorVisibility.enumClassesMap_ }
		override fun keyStringToKeyIntMap(keyString: String): Int? { return CreatorVisibility.keyStringToKeyIntMap_[keyString] }
		override fun attributeCount(): Int { return 1 }

		val stateData: EnumAttributeData = EnumAttributeData(CreatorVisibility.stateId)
	}

	/**
	 * Init blocks and property initializers run in source order, so a one-slot layout exists
	 * before the delegate below is built with index 0 and the constructor value.
	 */
	init {
		initLayout(1)
	}

	var state: CreatorVisibilityState by EnumAttribute<CreatorVisibilityState>(CreatorVisibility.stateId, this, 0, CreatorVisibilityState::class.java, state)
}
