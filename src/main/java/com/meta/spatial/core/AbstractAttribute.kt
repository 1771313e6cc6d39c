package com.meta.spatial.core

import android.net.Uri
import kotlin.reflect.KProperty

/**
 * One attribute slot of a component: the attribute's [key], the slot [index] it fills in
 * [ComponentBase.attributeSlots], and its current value. The typed subclasses below are the
 * property delegates components declare; [ComponentBase.write] and [ComponentBase.read] move every
 * slot's value to and from the [DataModel].
 */
public abstract class AbstractAttribute(
    public val key: Int,
    private val component: ComponentBase,
    public val index: Int,
    private var value: Any,
) {
  init {
    component.attributeSlots[index] = this
  }

  public fun get(): Any = value

  /** Sets the value; the component then reports attribute changes until it is read or written. */
  public fun set(value: Any) {
    this.value = value
    component.lastMutationVersion++
  }
}

/** The property delegate of an attribute typed [T]; the classes below name their value type. */
public open class TypedAttribute<T : Any>(key: Int, component: ComponentBase, index: Int, default: T) :
    AbstractAttribute(key, component, index, default) {
  @Suppress("UNCHECKED_CAST")
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): T = get() as T

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T): Unit = set(value)
}

public class BooleanAttribute(key: Int, component: ComponentBase, index: Int, default: Boolean) :
    TypedAttribute<Boolean>(key, component, index, default)

public class IntAttribute(key: Int, component: ComponentBase, index: Int, default: Int) :
    TypedAttribute<Int>(key, component, index, default)

public class LongAttribute(key: Int, component: ComponentBase, index: Int, default: Long) :
    TypedAttribute<Long>(key, component, index, default)

public class FloatAttribute(key: Int, component: ComponentBase, index: Int, default: Float) :
    TypedAttribute<Float>(key, component, index, default)

public class StringAttribute(key: Int, component: ComponentBase, index: Int, default: String) :
    TypedAttribute<String>(key, component, index, default)

public class URIAttribute(key: Int, component: ComponentBase, index: Int, default: Uri) :
    TypedAttribute<Uri>(key, component, index, default)

public class EnumAttribute<T : Enum<T>>(
    key: Int,
    component: ComponentBase,
    index: Int,
    enumClass: Class<T>,
    default: T,
) : TypedAttribute<T>(key, component, index, default)

public class EntityAttribute(key: Int, component: ComponentBase, index: Int, default: Entity) :
    TypedAttribute<Entity>(key, component, index, default)

public class PoseAttribute(key: Int, component: ComponentBase, index: Int, default: Pose) :
    TypedAttribute<Pose>(key, component, index, default)

public class Vector2Attribute(key: Int, component: ComponentBase, index: Int, default: Vector2) :
    TypedAttribute<Vector2>(key, component, index, default)

public class Vector3Attribute(key: Int, component: ComponentBase, index: Int, default: Vector3) :
    TypedAttribute<Vector3>(key, component, index, default)

public class Vector4Attribute(key: Int, component: ComponentBase, index: Int, default: Vector4) :
    TypedAttribute<Vector4>(key, component, index, default)

public class Color4Attribute(key: Int, component: ComponentBase, index: Int, default: Color4) :
    TypedAttribute<Color4>(key, component, index, default)

/** A map-valued attribute; the [DataModel] keeps it as the entity's key-value map for [key]. */
public class ExperimentalMapAttribute<K, V>(key: Int, component: ComponentBase, index: Int) :
    TypedAttribute<MapDelegate<K, V>>(key, component, index, MapDelegate<K, V>())

/** The value of an [ExperimentalMapAttribute]: a map from keys to values. */
public class MapDelegate<K, V>(public val map: HashMap<K, V> = HashMap()) {
  public operator fun get(key: K): V? = map[key]

  public operator fun set(key: K, value: V) {
    map[key] = value
  }
}
