package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel

/** Turns the attributes of one XML element into components of the entity being inflated. */
abstract class BaseLoader {
  abstract fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser)
}
