/*
 * Wraps the SQLDelight-generated database, storing peer flags as a bitmask column that is decoded
 * into PeerFlags. Exposes log queries and inserts, peer CRUD, a lazily created metadata row and
 * versioned migrations. The log flows are driven by change notifications on the logMaxId query.
 * They can optionally be merged with timer-style emitters built from a Duration. Migrations and
 * batch inserts each run inside one transaction, so a failure part-way leaves the data unchanged.
 */
package org.elvevel.hb

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import org.elvevel.hb.commands.PeerFlags

class HBDatabase(
  driver: SqlDriver,
) {

  private val db = Habitrack(
    driver = driver,
    PeerAdapter = Peer.Adapter(flagsAdapter = object : ColumnAdapter<PeerFlags, Long> {
      // Truncates to Int and tests each known bit; any other set bits are dropped on decode.
      override fun decode(databaseValue: Long): PeerFlags {
        val flags = databaseValue.toInt()
        return PeerFlags(
          enabled = (flags and PeerFlags.FLAG_ENABLED) != 0,
          push = (flags and PeerFlags.FLAG_PUSH) != 0,
          pull = (flags and PeerFlags.FLAG_PULL) != 0,

          )
      }

      override fun encode(value: PeerFlags): Long {
        return value.flags().toLong()
      }

    })
  )

  val queries: HBQueries = db.hBQueries

  fun logEntries() = queries.logEntries()

  fun logEntriesByNode(node: String) = queries.logEntriesByNode(node)

  fun jsonLogFlow(
    fromID: Long = 0,
    emptyListEmissionDuration: Duration = Duration.ZERO,
  ): Flow<List<Log>> {
    // The reference is created once per jsonLogFlow call, not per collection, so a flow collected
    // again resumes from whatever value the previous collector left rather than from fromID.
    val startID = AtomicReference<Long?>(fromID)
    val dbFlow = flow<List<Log>> {
      log.info { "jsonLogFlow() startID: ${startID.get()}" }
      val filteredLogFlow = JsonLogFilter(
        queries.logMaxId().asFlow().mapToOne(currentCoroutineContext()),
        startID
      )
      filteredLogFlow.collect(JsonLogDbFlowCollector(this, this@HBDatabase, startID))
    }

    return dbFlow.run {
      // A zero duration means no empty-list emitter; otherwise its flow runs concurrently with the
      // database flow.
      if (emptyListEmissionDuration == Duration.ZERO)
        this
      else
        merge(this,
          flow(EmptyListEmitter(emptyListEmissionDuration))
        )
    }.cancellable()
  }

  fun latestLogID(
    pollDuration: Duration = Duration.ZERO
  ): Flow<Long> {

    val dbLogID = queries.logMaxId().asFlow()
    val maxIDFlow: Flow<Long> =
      dbLogID.map { it.executeAsOneOrNull()?.MAX ?: -1 }

    if (pollDuration == Duration.ZERO) {
      return maxIDFlow
    }
    // Both the query flow and the poller can report the same ID, so repeated values are
    // suppressed.
    return merge(
      maxIDFlow,
      flow(LatestLogIDPoller(pollDuration, this))
    ).distinctUntilChanged()
  }

  fun today() = fromTime(Utils.today)

  // The index key holds the timestamp in its upper 48 bits
  fun fromTime(startTimeMillis: Long) =
    queries.logEntriesByIndex1(
      (startTimeMillis and 0x0000FFFFFFFFFFFF) shl 16
    )

  fun insertLog(type: LogType, node: String, count: Long? = null): QueryResult<Long> {
    // The UUIDv7 is derived from the current time and split into two 64-bit columns.
    val (msb, lsb) = UuidUtils.generateUUIDv7(Utils.now()).let { u ->
      u.mostSignificantBits to u.leastSignificantBits
    }
    log.trace { "new log $msb - $lsb" }

    return queries.insert(msb, lsb, type.path(), count ?: 1, node)
  }

  fun insertLog(
    msb: Long, lsb: Long,
    type: LogType, node: String,
    count: Long? = null
  ) =
    queries.insert(msb, lsb, type.path(), count ?: 1, node)

  /**
   * All rows are inserted in one transaction. An unknown subject makes valueOf throw, and a null
   * node throws too, so either one rolls back the whole batch.
   */
  fun insertLogs(logs: List<JsonLog>) {
    queries.transaction(false) {
      logs.forEach {
        Uuid.parse(it.id).toLongs { msb, lsb ->
          msb to lsb
        }.let { (msb, lsb) ->
          val type = LogType.valueOf(it.subject.uppercase())
          insertLog(msb, lsb, type, it.node!!, it.count.toLong())
        }
      }
    }
  }

  fun getDBMetadata(): DBMetadata =
    queries.transactionWithResult(noEnclosing = false) {
      // On first read with no row, DBMetadata(0, 1) is written and returned. With noEnclosing =
      // false, this can run inside runMigrations' transaction.
      queries.dbMetadata().executeAsOneOrNull() ?: DBMetadata(
        0,
        1
      ).also {
        queries.updateMetadata(it)
      }
    }


  /**
   * Read-modify-write; it creates the metadata row first if missing.
   */
  fun updateMetadataVersion(version: Int) =
    queries.updateMetadata(DBMetadata = getDBMetadata().copy(version = version.toLong()))

  fun peers() = queries.peers().executeAsList()

  fun peerAdd(peer: Peer) =
    queries.peerAdd(
      name = peer.name,
      url = peer.url,
      remoteID = peer.remoteID,
      localID = peer.localID,
      flags = peer.flags,
      password = peer.password,
    )

  fun peerDelete(name: String) = queries.peerDelete(name)

  fun peerUpdate(peer: Peer) = queries.peerUpdate(peer)

  fun peerGetByName(name: String) = queries.peerGetByName(name)

  fun runMigrations(vararg migrationArgs: Migration) {
    val md = getDBMetadata()
    log.trace { "runMigrations() $md  migrations: ${migrationArgs.toList()}" }

    // Drops migrations already covered by the stored version, then orders them by afterVersion,
    // then finalVersion. For example, with stored version 1 and migrations 0→1, 2→3 and 1→2, the
    // result is 1→2 then 2→3.
    val migrations = migrationArgs
      .toList()
      .filter { it.finalVersion > md.version }
      .sortedWith { a, b ->
        if (a.afterVersion == b.afterVersion)
          a.finalVersion - b.finalVersion
        else
          a.afterVersion - b.afterVersion
      }

    if (migrations.isNotEmpty()) {
      log.debug { "migrations: $migrations" }
      queries.transaction(false) {
        // The stored version becomes the highest finalVersion among the migrations that ran, not
        // the last one run.
        var finalVersion = 0
        migrations.forEach {
          log.debug { "running migration: $it" }
          it.run(this@HBDatabase,this)
          finalVersion = max(finalVersion, it.finalVersion)
        }
        updateMetadataVersion(finalVersion)
        log.info { "updated metadata version to $finalVersion" }
      }
    }
  }

  fun logLatest() =
    queries.logLatest().executeAsOneOrNull()
}
