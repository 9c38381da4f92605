package org.elvevel.hb.commands

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

// Passes on only ids greater than the last synced one.
class NewerLogsCollector(
        private val collector: FlowCollector<Long>,
        private val lastID: AtomicReference<Long?>
) : FlowCollector<Long> {

    override suspend fun emit(id: Long) {
        // lastID must be set before any emit, since null throws; equal ids are dropped.
        if (id > lastID.get()!!)
            collector.emit(id)
    }
}
