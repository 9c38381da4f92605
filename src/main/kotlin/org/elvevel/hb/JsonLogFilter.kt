/*
 * Wraps an upstream flow of max-id rows so that each collection passes them through
 * JsonLogFilterCollector.
 */
package org.elvevel.hb

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

class JsonLogFilter(
  private val upstream: Flow<LogMaxId>,
  private val startID: AtomicReference<Long?>
) : Flow<LogMaxId> {
  override suspend fun collect(collector: FlowCollector<LogMaxId>) {
    // Each collect call gets a new collector, but all of them share the one startID reference.
    upstream.collect(JsonLogFilterCollector(collector, startID))
  }
}
