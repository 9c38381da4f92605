package org.elvevel.hb

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlin.time.Duration

// Emits an empty list after each interval while the coroutine is active
internal class EmptyListEmitter(
  private val emptyListEmissionDuration: Duration
) : suspend (FlowCollector<List<Log>>) -> Unit {
  /**
   * The first empty list comes after one full interval, not at once, and delay also ends the loop
   * when the coroutine is cancelled.
   */
  override suspend fun invoke(collector: FlowCollector<List<Log>>) {
    while (currentCoroutineContext().isActive) {
      delay(emptyListEmissionDuration)
      collector.emit(emptyList())
    }
  }
}
