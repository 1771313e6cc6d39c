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

public class BooleanAttribute(key: Int, component: ComponentBase, index: Int, default: Boolean) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = get() as Boolean

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean): Unit =
      set(value)
}

public class IntAttribute(key: Int, component: ComponentBase, index: Int, default: Int) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Int = get() as Int

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int): Unit = set(value)
}

public class LongAttribute(key: Int, component: ComponentBase, index: Int, default: Long) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Long = get() as Long

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long): Unit = set(value)
}

public class FloatAttribute(key: Int, component: ComponentBase, index: Int, default: Float) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Float = get() as Float

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float): Unit =
      set(value)
}

public class StringAttribute(key: Int, component: ComponentBase, index: Int, default: String) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): String = get() as String

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String): Unit =
      set(value)
}

public class URIAttribute(key: Int, component: ComponentBase, index: Int, default: Uri) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Uri = get() as Uri

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Uri): Unit = set(value)
}

public class EnumAttribute<T : Enum<T>>(
    key: Int,
    component: ComponentBase,
    index: Int,
    public val enumClass: Class<T>,
    default: T,
) : AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): T = enumClass.cast(get())

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T): Unit = set(value)
}

public class EntityAttribute(key: Int, component: ComponentBase, index: Int, default: Entity) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Entity = get() as Entity

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Entity): Unit =
      set(value)
}

public class PoseAttribute(key: Int, component: ComponentBase, index: Int, default: Pose) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Pose = get() as Pose

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Pose): Unit = set(value)
}

public class Vector2Attribute(key: Int, component: ComponentBase, index: Int, default: Vector2) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector2 = get() as Vector2

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector2): Unit =
      set(value)
}

public class Vector3Attribute(key: Int, component: ComponentBase, index: Int, default: Vector3) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector3 = get() as Vector3

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector3): Unit =
      set(value)
}

public class Vector4Attribute(key: Int, component: ComponentBase, index: Int, default: Vector4) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector4 = get() as Vector4

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector4): Unit =
      set(value)
}

public class Color4Attribute(key: Int, component: ComponentBase, index: Int, default: Color4) :
    AbstractAttribute(key, component, index, default) {
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Color4 = get() as Color4

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Color4): Unit =
      set(value)
}

/** A map-valued attribute; the [DataModel] keeps it as the entity's key-value map for [key]. */
public class ExperimentalMapAttribute<K, V>(key: Int, component: ComponentBase, index: Int) :
    AbstractAttribute(key, component, index, MapDelegate<K, V>()) {
  @Suppress("UNCHECKED_CAST")
  public operator fun getValue(thisRef: Any?, property: KProperty<*>): MapDelegate<K, V> =
      get() as MapDelegate<K, V>

  public operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: MapDelegate<K, V>,
  ): Unit = set(value)
}

/** The value of an [ExperimentalMapAttribute]: a map from keys to values. */
public class MapDelegate<K, V>(public val map: HashMap<K, V> = HashMap()) {
  public operator fun get(key: K): V? = map[key]

  public operator fun set(key: K, value: V) {
    map[key] = value
  }
}
