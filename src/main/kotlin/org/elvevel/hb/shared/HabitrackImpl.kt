/*
 * Implements the database type over one SQL driver and holds its schema. create builds the
 * version-8 Log, DBMetadata and Peer tables with their indexes, and migrate upgrades an older
 * database. migrate splits the version range at each AfterVersion callback: it runs
 * migrateInternal up to just past that callback's version, runs the callback, then continues.
 * migrateInternal applies each numbered step only when the range crosses it. Two extension
 * functions on KClass<Habitrack> return this schema and build an instance.
 */
package org.elvevel.hb.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import org.elvevel.hb.HBQueries
import org.elvevel.hb.Habitrack
import org.elvevel.hb.Peer

internal class HabitrackImpl(
  driver: SqlDriver,
  PeerAdapter: Peer.Adapter,
) : TransacterImpl(driver), Habitrack {
  /**
   * The queries use the same driver as the transacter, and the Peer adapter is passed on to them.
   */
  override val hBQueries: HBQueries = HBQueries(driver, PeerAdapter)

  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 8

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """CREATE TABLE Log (
    id INTEGER PRIMARY KEY AUTOINCREMENT ,
    index1 INTEGER NOT NULL, index2 INTEGER NOT NULL,
    subject TEXT NOT NULL,
    count INTEGER NOT NULL DEFAULT(1),
    node TEXT,
    UNIQUE (index1,index2)
)""", 0)
      driver.execute(null, """CREATE TABLE  DBMetadata(id INTEGER PRIMARY KEY,version INTEGER NOT NULL )""", 0)
      driver.execute(null, """CREATE TABLE Peer(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL UNIQUE,
    url TEXT NOT NULL,
    remoteID INTEGER NOT NULL DEFAULT (0),
    localID INTEGER NOT NULL DEFAULT (0),
    flags INTEGER NOT NULL DEFAULT (0),
    password TEXT
)""", 0)
      driver.execute(null, "CREATE INDEX idx_subject ON Log (subject)", 0)
      driver.execute(null, "CREATE INDEX idx_node ON Log (node)", 0)
      driver.execute(null, "CREATE INDEX idx_index1 ON Log(index1)", 0)
      return QueryResult.Unit
    }

    @Suppress("NAME_SHADOWING")
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Each block runs only when the range crosses its boundary, and blocks run in ascending
      // order. For example, old 5 and new 8 skip the rename and run the 5, 6 and 7 steps.
      if (oldVersion <= 4L && newVersion > 4L) {
        driver.execute(null, "ALTER TABLE Log RENAME \"type\" TO \"subject\"", 0)
      }
      if (oldVersion <= 5L && newVersion > 5L) {
        // substring(subject,4) keeps the text from the fourth character, which drops the
        // three-character prefix. Only matching rows change, and then every subject is lowercased.
        driver.execute(null, """UPDATE Log SET subject = substring(subject,4) WHERE subject LIKE 'hb/%'""", 0)
        driver.execute(null, """UPDATE Log SET subject = LOWER(subject)""", 0)
      }
      if (oldVersion <= 6L && newVersion > 6L) {
        driver.execute(null, """CREATE TABLE Log2 (
    id INTEGER PRIMARY KEY AUTOINCREMENT ,
    index1 INTEGER NOT NULL, index2 INTEGER NOT NULL,
    subject TEXT NOT NULL,
    count INTEGER NOT NULL DEFAULT(1),
    node TEXT
)""", 0)
        // id is not copied, so AUTOINCREMENT assigns new ids. The rebuilt table has no uniqueness
        // on index1,index2 until the version-7 step adds its unique index.
        driver.execute(null, """INSERT INTO Log2(index1,index2,subject,count,node) SELECT index1,index2,subject,count,node FROM Log""", 0)
        driver.execute(null, """DROP TABLE Log""", 0)
        driver.execute(null, """ALTER TABLE Log2 RENAME TO Log""", 0)
      }
      if (oldVersion <= 7L && newVersion > 7L) {
        driver.execute(null, """CREATE TABLE Peer(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL UNIQUE,
    url TEXT NOT NULL,
    remoteID INTEGER NOT NULL DEFAULT (0),
    localID INTEGER NOT NULL DEFAULT (0),
    flags INTEGER NOT NULL DEFAULT (0),
    password TEXT
)""", 0)
        driver.execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS log_index_idx  ON Log(index1,index2)", 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Only callbacks with oldVersion <= afterVersion < newVersion run. For example, old 3 and
      // new 8 with callbacks after 4 and 6 run these steps in order: migrate 3→5, callback 4,
      // migrate 5→7, callback 6, migrate 7→8.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1L)
            callback.block(driver)
            lastVersion = callback.afterVersion + 1L
          }
      // This covers the range left after the last callback, or the whole range when no callback
      // applies.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }
  }
}

internal val KClass<Habitrack>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = HabitrackImpl.Schema

/**
 * Builds an instance directly on the given driver and does not run create or migrate.
 */
internal fun KClass<Habitrack>.newInstance(
  driver: SqlDriver,
  PeerAdapter: Peer.Adapter,
): Habitrack = HabitrackImpl(driver, PeerAdapter)
