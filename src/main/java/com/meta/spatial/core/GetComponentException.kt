package com.meta.spatial.core

/**
 * Thrown by the [DataModel] when a component cannot be read for an entity. [attributeId] names the
 * attribute that was missing, or is null when the whole component is.
 */
public class GetComponentException(message: String?, public val attributeId: Int? = null) :
    Exception(message)
