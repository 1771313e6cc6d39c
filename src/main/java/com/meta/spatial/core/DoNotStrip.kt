package com.meta.spatial.core

/** Keeps the annotated class or member when the build shrinks code: native code reaches it. */
annotation class DoNotStrip
