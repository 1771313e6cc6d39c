package com.meta.spatial.core

/**
 * Per-frame CPU time of the SystemManager's phases. Each phase runs from its markPhase to the next
 * mark or to endFrame; at endFrame every phase's time is set as a trace counter in microseconds.
 */
object CpuProfiler {
  private const val COUNTER_PREFIX = "cpu."

  private var phaseName: String? = null
  private var phaseStartNs = 0L
  private val phaseTimesUs = LinkedHashMap<String, Long>()

  fun beginFrame() {
    phaseTimesUs.clear()
    phaseName = null
  }

  fun markPhase(name: String) {
    closePhase()
    phaseName = name
    phaseStartNs = System.nanoTime()
  }

  fun endFrame() {
    closePhase()
    for ((name, us) in phaseTimesUs) {
      TraceUtils.setCounter(COUNTER_PREFIX + name, us)
    }
  }

  private fun closePhase() {
    val name = phaseName ?: return
    phaseTimesUs[name] = (System.nanoTime() - phaseStartNs) / 1000L
    phaseName = null
  }
}
