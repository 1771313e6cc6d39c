/*
 * Defines a component that stores a single URI attribute naming a GLXF scene file. The uri
 * property keeps its value through a URIAttribute delegate in slot 0. The companion object
 * describes that one attribute to the component framework through parallel ID, type, name and
 * count tables.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

/** A scene GLXF file */
class GLXF(
    uri: Uri = Uri.EMPTY,
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Runs before the uri delegate below is created, since Kotlin runs initializers in declaration
    // order; the argument 1 matches attributeCount().
    initLayout(1)
  }

  /** the GLXF file to be loaded */
  var uri: Uri by URIAttribute(uriId, this, 0, uri)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  companion object : ComponentCompanion {
    /** ID for the uri attribute */
    val uriId: Int = SpatialIdRegistry.attribute("GLXF", "uri")

    /**
     * The maps and arrays here all list only uriId, so adding an attribute means extending each of
     * them in the same order, plus keyToIndex and attributeCount.
     */
    val attrMetaData_ = mapOf(uriId to Pair(RegisteredAttributeType.URI, "uri"))

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)

    /** Attribute keys as IDs rather than method names */
    val attributeKeys_: IntArray = intArrayOf(uriId)

    /** Attribute types as AttributePrimitive ordinals */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.URI.ordinal)

    /** The map of values to enum registries indexed by the key int */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    /** Map of getter/setter names to key ids */
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("uri" to uriId)

    /**
     * The default instance carries Uri.EMPTY as its uri.
     */
    override val createDefaultInstance = { GLXF() }

    /**
     * Registered under the name "GLXF" and returned by typeID() on every instance.
     */
    override val id: Int = SpatialIdRegistry.component("GLXF")

    val attributeNames_ = arrayOf("uri")

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Index 0 is the same slot passed to URIAttribute for uri; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int {
      if (uriId == key) {
        return 0
      }

      return -1
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeCount(): Int {
      return 1
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Gives null for any name other than "uri".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val uriData = URIAttributeData(uriId)
  }
}
