package com.meta.spatial.core

import android.net.Uri

/**
 * Names one attribute of a component type by its [key], typed by its value. Companions expose one
 * per attribute (e.g. Controller.isActiveData) for [FilterBuilder.by] and [SortBuilder.by].
 */
public open class AttributeData<T>(public val key: Int)

public class BooleanAttributeData(key: Int) : AttributeData<Boolean>(key)

public class IntAttributeData(key: Int) : AttributeData<Int>(key)

public class LongAttributeData(key: Int) : AttributeData<Long>(key)

public class FloatAttributeData(key: Int) : AttributeData<Float>(key)

public class StringAttributeData(key: Int) : AttributeData<String>(key)

public class URIAttributeData(key: Int) : AttributeData<Uri>(key)

public class EnumAttributeData(key: Int) : AttributeData<Enum<*>>(key)

/** The form that names the enum type, as in EnumAttributeData<MeshCollision>(key). */
public fun <T : Enum<T>> EnumAttributeData(key: Int): EnumAttributeData = EnumAttributeData(key)

public class EntityAttributeData(key: Int) : AttributeData<Entity>(key)

public class PoseAttributeData(key: Int) : AttributeData<Pose>(key)

public class Vector2AttributeData(key: Int) : AttributeData<Vector2>(key)

public class Vector3AttributeData(key: Int) : AttributeData<Vector3>(key)

public class Vector4AttributeData(key: Int) : AttributeData<Vector4>(key)

public class Color4AttributeData(key: Int) : AttributeData<Color4>(key)

public class ExperimentalMapAttributeData<K, V>(key: Int) : AttributeData<MapDelegate<K, V>>(key)
