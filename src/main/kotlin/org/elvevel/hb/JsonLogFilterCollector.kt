package org.elvevel.hb

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

class JsonLogFilterCollector(
  private val collector: FlowCollector<LogMaxId>,
  private val startID: AtomicReference<Long?>
) : FlowCollector<LogMaxId> {
  /**
   * startID must hold a value before the first non-null max arrives. A null start id throws here.
   */
  override suspend fun emit(value: LogMaxId) {
    // Only max ids beyond the current start id are passed on
    if (value.MAX != null && value.MAX > startID.get()!!) {
      collector.emit(value)
    }
  }
}
