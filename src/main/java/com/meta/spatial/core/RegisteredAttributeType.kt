package com.meta.spatial.core

/** The declared type of an attribute, as a companion's attributeMetaData() reports it. */
public enum class RegisteredAttributeType {
  BOOLEAN,
  INT,
  LONG,
  FLOAT,
  STRING,
  URI,
  ENTITY,
  POSE,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  COLOR4,
  MAP,
}
