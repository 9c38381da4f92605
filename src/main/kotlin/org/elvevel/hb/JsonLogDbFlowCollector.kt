package org.elvevel.hb

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class JsonLogDbFlowCollector(
  private val flowCollector: FlowCollector<List<Log>>,
  private val hb: HBDatabase,
  private val startID: AtomicReference<Long?>
) : FlowCollector<LogMaxId> {
  override suspend fun emit(value: LogMaxId) {
    // A null MAX or unset start id throws before anything is emitted.
    val id = value.MAX!!.also {
      log.info { "new max id: $it" }
    }
    // Entries are fetched from the previous start id before it is moved on to the new max id
    hb.queries.logEntriesById(startID.get()!!).executeAsList().also {
      flowCollector.emit(it)
    }
    // A failed downstream emit skips this, so the old start id is kept.
    startID.set(id)
  }
}
