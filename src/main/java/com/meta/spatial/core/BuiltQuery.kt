package com.meta.spatial.core

/** A query program with its sort and filter programs, ready for Query.eval(BuiltQuery). */
public class BuiltQuery(
    public val fullList: IntArray,
    public val sortList: IntArray?,
    public val filterList: IntArray?,
    public val filterIntList: IntArray?,
    public val filterLongList: LongArray?,
    public val filterFloatList: FloatArray?,
    public val filterStringList: Array<String>?,
)
