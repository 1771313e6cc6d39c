package com.meta.spatial.runtime

import java.lang.ref.Cleaner

/**
 * Releases native handles once their owners become unreachable, or at once through
 * [Token.cleanNow]. The handle lives in a [NativeState] apart from its owner, so the cleanup never
 * holds the owner alive; it runs at most once and leaves the handle at 0.
 */
object NativeHandleCleaner {
  private val cleaner: Cleaner = Cleaner.create()

  class NativeState(handle: Long) {
    @Volatile
    var handle: Long = handle
      internal set
  }

  class Token internal constructor(private val cleanable: Cleaner.Cleanable) {
    fun cleanNow() {
      cleanable.clean()
    }
  }

  /** Registers [destroy] to run with [state]'s handle when [owner] is collected or cleaned. */
  fun register(owner: Any, state: NativeState, name: String, destroy: (Long) -> Unit): Token {
    val action = Runnable {
      val handle = state.handle
      state.handle = 0L
      if (handle != 0L) {
        destroy(handle)
      }
    }
    return Token(cleaner.register(owner, action))
  }

  /** Asks the VM to collect, so owners already unreachable get their handles released. */
  fun nudgeGc() {
    System.gc()
  }
}
