package org.elvevel.hb.commands

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

/**
 * Collects the upstream flow through a collector that filters the IDs against [lastID].
 */
class NewerLogsFilter (
  private val flow: Flow<Long>,
  private val lastID: AtomicReference<Long?>

) : Flow<Long> {
  /**
   * Each collect wraps the collector afresh. lastID is shared, not copied, so updates made
   * downstream affect later filtering.
   */
  override suspend fun collect(collector: FlowCollector<Long>) {
    flow.collect(NewerLogsCollector(collector, lastID))
  }

}
