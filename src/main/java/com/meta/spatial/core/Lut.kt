package com.meta.spatial.core

/** A color lookup table; [table] holds its entries as packed ints. */
class Lut(val table: IntArray)
