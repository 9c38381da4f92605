/*
 * Acts as a flow body that sleeps, queries and emits in a loop until its coroutine stops being
 * active.
 */
package org.elvevel.hb

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlin.time.Duration

// Polls the database for the max log id and emits it whenever it changes
internal class LatestLogIDPoller(
  private val pollDuration: Duration,
  private val hb: HBDatabase
) : suspend (FlowCollector<Long>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<Long>) {
    // lastID is local, so each collection emits its first non-null max; a sequence 5, 5, 7 emits 5
    // and then 7.
    var lastID: Long? = null
    while (currentCoroutineContext().isActive) {
      delay(pollDuration)
      // A missing row or a null MAX skips the round and leaves lastID unchanged.
      hb.queries.logMaxId().executeAsOneOrNull()?.MAX?.also { max ->
        if (lastID == null || max != lastID) {
          collector.emit(max)
          lastID = max
        }
      }
    }
  }
}
