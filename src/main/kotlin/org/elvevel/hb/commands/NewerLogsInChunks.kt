/*
 * Turns a trigger into a one-shot stream of log-entry batches taken from the database after the
 * current lastID. Each batch holds at most maxListSize entries.
 */
package org.elvevel.hb.commands

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.take
import java.util.concurrent.atomic.AtomicReference
import org.elvevel.hb.HBDatabase
import org.elvevel.hb.Log

// Streams the log entries after the last synced id, split into lists of at most maxListSize.
internal class NewerLogsInChunks(
        private val db: HBDatabase,
        private val lastID: AtomicReference<Long?>,
        private val maxListSize: Int
) : suspend (Long) -> Flow<List<Log>> {

    /**
     * The query is keyed by lastID, which must already be set, rather than by the id argument.
     * take(1) keeps only the first query snapshot instead of re-emitting on table changes. For
     * example, 250 rows with maxListSize 100 become lists of 100, 100 and 50.
     */
    override suspend fun invoke(id: Long): Flow<List<Log>> =
            db.queries.logEntriesById(lastID.get()!!).asFlow().mapToList(currentCoroutineContext()).take(1)
                    .flatMapMerge { it.chunked(maxListSize).asFlow() }
}
