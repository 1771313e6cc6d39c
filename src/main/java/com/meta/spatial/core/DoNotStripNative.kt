package com.meta.spatial.core

/** Keeps the annotated class and its native methods when the build shrinks code. */
annotation class DoNotStripNative
