package com.meta.spatial.core

/** Marks a class whose instances own a handle to a native object. */
annotation class HoldsNativeHandle
