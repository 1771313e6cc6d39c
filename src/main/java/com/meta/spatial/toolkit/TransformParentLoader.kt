/*
 * Reads the "parent" XML attribute of an inflated element and attaches a TransformParent that
 * points at the entity with that id; nodeIndex and nodeName keep their defaults.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
internal class TransformParentLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Throws if the loader context carries no entity.
    val entity = ctx.entity_!!
    val parentAttribute = parser.getAttributeValue(null, "parent")
    // Skips the first character of the string and parses the rest as the id
    val parent = Entity(dm, parentAttribute.substring(1).toLong())
    entity.setComponent(TransformParent(parent))
  }
}
