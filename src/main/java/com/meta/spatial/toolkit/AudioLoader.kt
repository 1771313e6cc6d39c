package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import android.net.Uri
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * XML Loader for Audio.
 *
 * Supported attributes:
 * - src(asset URI)
 * - volume(float, defaults to 1.0)
 *
 * Example:
 * ```xml
 * <Audio src="file:///asset/SoundEffectObject/Objects/vending_machine.mp3"/>
 * ```
 */
@Deprecated("Use Meta Spatial Editor to add components.")
class AudioLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Throws if the context has no entity set.
    val entity = ctx.entity_!!
    // Reads "src" and "volume" with a null namespace, the one un-namespaced attributes have. A
    // missing volume becomes 1.0, and a non-numeric one throws NumberFormatException. Pitch,
    // looping and playbackState keep their defaults, so the sound starts playing.
    entity.setComponent(
        Audio(
            audio = Uri.parse(parser.getAttributeValue(null, "src")),
            volume = (parser.getAttributeValue(null, "volume") ?: "1.0").toFloat(),
        ))
  }
}
