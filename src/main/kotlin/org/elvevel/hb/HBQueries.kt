/*
 * Gives typed access to the Log, DBMetadata and Peer tables through a SqlDriver. Read methods
 * build Query objects that hold SQL and a row-mapping lambda, and no SQL runs until the caller
 * executes the query. Each generic form passes the raw column values to a mapper the caller
 * supplies, and each no-argument form uses the matching default mapper. Write methods run their
 * statement at once and then call notifyQueries with the table they changed. That reaches the
 * listeners that Query objects registered under the same table name, so observers re-run after
 * each change.
 */
package org.elvevel.hb

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import org.elvevel.hb.commands.PeerFlags

/**
 * PeerAdapter is the only column conversion here, used for Peer.flags; every other column is read
 * and bound as a plain Long or String. TransacterImpl supplies notifyQueries and transactions over
 * the same driver.
 */
class HBQueries(
  driver: SqlDriver,
  private val PeerAdapter: Peer.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns rows in ascending id order. Columns are read by position 0 to 5 to match the SELECT
   * list, so reordering either side puts values into the wrong parameters. Every column except
   * node goes through !!, so a NULL in any of them throws instead of reaching the mapper.
   */
  public fun <T : Any> logEntries(mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = Query(314054596, arrayOf("Log"), driver, "HB.sq", "logEntries",
      "SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log ORDER BY id ASC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * Same query, with LogMapper building a Log from each row.
   */
  public fun logEntries(): Query<Log> = logEntries(LogMapper)

  /**
   * Returns the newest row by id. On an empty table LIMIT 1 leaves no row, so callers must handle
   * a missing result.
   */
  public fun <T : Any> logLatest(mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = Query(1583990227, arrayOf("Log"), driver, "HB.sq", "logLatest",
      "SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log ORDER BY id DESC LIMIT 1"
      ) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logLatest(): Query<Log> = logLatest(LogMapper)

  /**
   * Returns the same single newest row as logLatest, limited to one node. Passing null selects
   * rows whose node is NULL, not all rows.
   */
  public fun <T : Any> logLatestByNode(node: String?, mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = LogLatestByNodeQuery(node) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logLatestByNode(node: String?): Query<Log> =
      logLatestByNode(node, LogMapper)

  /**
   * Returns all rows newest first; ids 1, 2, 3 come back as 3, 2, 1.
   */
  public fun <T : Any> logEntriesDesc(mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = Query(1170147445, arrayOf("Log"), driver, "HB.sq", "logEntriesDesc",
      "SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log ORDER BY id DESC"
      ) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logEntriesDesc(): Query<Log> = logEntriesDesc(LogMapper)

  /**
   * Returns every row for one node. There is no ORDER BY, so the database decides the row order.
   */
  public fun <T : Any> logEntriesByNode(node: String?, mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = LogEntriesByNodeQuery(node) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logEntriesByNode(node: String?): Query<Log> =
      logEntriesByNode(node, LogMapper)

  /**
   * The bound is exclusive: with index1 = 10, rows whose index1 is 10 are skipped and 11 and up
   * are returned.
   */
  public fun <T : Any> logEntriesByIndex1(index1: Long, mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = LogEntriesByIndex1Query(index1) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logEntriesByIndex1(index1: Long): Query<Log> =
      logEntriesByIndex1(index1, LogMapper)

  /**
   * Returns rows after the given id, not the row with that id: id = 5 yields 6, 7 and so on.
   * Passing the last id already seen therefore returns only later rows, in no set order.
   */
  public fun <T : Any> logEntriesById(id: Long, mapper: (
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ) -> T): Query<T> = LogEntriesByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun logEntriesById(id: Long): Query<Log> = logEntriesById(id, LogMapper)

  /**
   * MAX over an empty table still yields one row holding NULL. That is why the mapper takes Long?
   * and the query returns a row even when Log is empty.
   */
  public fun <T : Any> logMaxId(mapper: (id: Long?) -> T): Query<T> = Query(1991685587,
      arrayOf("Log"), driver, "HB.sq", "logMaxId", "SELECT MAX(id) FROM Log") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun logMaxId(): Query<LogMaxId> = logMaxId(LogMaxIdMapper)

  /**
   * Finds the smallest id whose index1 exceeds the argument. With rows (id 1, index1 4), (id 2,
   * index1 9) and (id 3, index1 12), index1 = 5 gives 2. With no match there is no row; a matching
   * row's id is read with !!.
   */
  public fun logGetIDFromIndex1(index1: Long): Query<Long> = LogGetIDFromIndex1Query(index1) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Reads every DBMetadata row. It listens on DBMetadata, so only updateMetadata triggers its
   * refresh.
   */
  public fun <T : Any> dbMetadata(mapper: (id: Long, version: Long) -> T): Query<T> = Query(33988837,
      arrayOf("DBMetadata"), driver, "HB.sq", "dbMetadata",
      "SELECT DBMetadata.id, DBMetadata.version FROM DBMetadata") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun dbMetadata(): Query<DBMetadata> = dbMetadata(DBMetadataMapper)

  /**
   * flags is stored as a Long and becomes PeerFlags through PeerAdapter.flagsAdapter.decode while
   * the row is mapped. password is the only column allowed to be NULL.
   */
  public fun <T : Any> peers(mapper: (
    id: Long,
    name: String,
    url: String,
    remoteID: Long,
    localID: Long,
    flags: PeerFlags,
    password: String?,
  ) -> T): Query<T> = Query(-1089201863, arrayOf("Peer"), driver, "HB.sq", "peers",
      "SELECT Peer.id, Peer.name, Peer.url, Peer.remoteID, Peer.localID, Peer.flags, Peer.password FROM Peer"
      ) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      PeerAdapter.flagsAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)
    )
  }

  public fun peers(): Query<Peer> = peers(PeerMapper)

  /**
   * Matches name with =, so it returns the Peer rows with exactly that name. It listens on Peer,
   * not Log.
   */
  public fun <T : Any> peerGetByName(name: String, mapper: (
    id: Long,
    name: String,
    url: String,
    remoteID: Long,
    localID: Long,
    flags: PeerFlags,
    password: String?,
  ) -> T): Query<T> = PeerGetByNameQuery(name) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      PeerAdapter.flagsAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)
    )
  }

  public fun peerGetByName(name: String): Query<Peer> =
      peerGetByName(name, PeerMapper)

  /**
   * OR IGNORE drops a row that breaks a constraint without raising an error. id is not bound, so
   * its value comes from the table itself.
   */
  public fun insert(
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ): QueryResult<Long> {
    // The 5 is the parameter count and must equal the number of placeholders and bind calls below.
    val result = driver.execute(402792913, """
    |INSERT OR IGNORE INTO Log(index1,index2,subject,count,node)
    |    VALUES (?,?, ?,?,?)
    """.trimMargin(), 5) {
      // Binding indices start at 0 and advance once per call, so the bind order must follow the
      // VALUES list. bindString takes the nullable node directly.
      var parameterIndex = 0
      bindLong(parameterIndex++, index1)
      bindLong(parameterIndex++, index2)
      bindString(parameterIndex++, subject)
      bindLong(parameterIndex++, count)
      bindString(parameterIndex++, node)
    }
    // Runs after the statement and tells every listener registered on "Log" that the table
    // changed. Without it, open Log queries would keep stale results.
    notifyQueries(402792913) { emit ->
      emit("Log")
    }
    return result
  }

  /**
   * Binds the caller's id, so a row that conflicts with these values is replaced instead of kept.
   * This is how an existing entry is overwritten with new values.
   */
  public fun insertOrReplace(Log: Log): QueryResult<Long> {
    val result = driver.execute(1503780992, """
    |INSERT OR REPLACE INTO Log (id, index1, index2, subject, count, node) VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
      var parameterIndex = 0
      bindLong(parameterIndex++, Log.id)
      bindLong(parameterIndex++, Log.index1)
      bindLong(parameterIndex++, Log.index2)
      bindString(parameterIndex++, Log.subject)
      bindLong(parameterIndex++, Log.count)
      bindString(parameterIndex++, Log.node)
    }
    notifyQueries(1503780992) { emit ->
      emit("Log")
    }
    return result
  }

  /**
   * Takes no parameters and no binder. Log listeners are still notified, so observers see the
   * emptied table.
   */
  public fun logDeleteAll(): QueryResult<Long> {
    val result = driver.execute(1293659690, """DELETE FROM Log""", 0)
    notifyQueries(1293659690) { emit ->
      emit("Log")
    }
    return result
  }

  /**
   * OR REPLACE means a row that conflicts with these values is replaced, so repeated calls
   * overwrite instead of failing.
   */
  public fun updateMetadata(DBMetadata: DBMetadata): QueryResult<Long> {
    val result = driver.execute(-1573386704, """
    |INSERT OR REPLACE INTO DBMetadata (id, version) VALUES (?, ?)
    """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, DBMetadata.id)
      bindLong(parameterIndex++, DBMetadata.version)
    }
    notifyQueries(-1573386704) { emit ->
      emit("DBMetadata")
    }
    return result
  }

  /**
   * Removes every Peer row with this name. If nothing matches, nothing is deleted, but Peer
   * listeners are still notified.
   */
  public fun peerDelete(name: String): QueryResult<Long> {
    val result = driver.execute(1298523333, """DELETE FROM Peer WHERE name = ?""", 1) {
        var parameterIndex = 0
        bindString(parameterIndex++, name)
    }
    notifyQueries(1298523333) { emit ->
      emit("Peer")
    }
    return result
  }

  /**
   * A plain INSERT: unlike insert and peerUpdate, a constraint conflict comes back as an error
   * from the driver. id is not bound.
   */
  public fun peerAdd(
    name: String,
    url: String,
    remoteID: Long,
    localID: Long,
    flags: PeerFlags,
    password: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1248985031, """
        |INSERT INTO Peer(name,url,remoteID,localID,flags,password) VALUES (?,?,?,?,?,?)
        """.trimMargin(), 6) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
      bindString(parameterIndex++, url)
      bindLong(parameterIndex++, remoteID)
      bindLong(parameterIndex++, localID)
      // The encoding here must mirror flagsAdapter.decode in peers and peerGetByName, or stored
      // flags would read back differently.
      bindLong(parameterIndex++, PeerAdapter.flagsAdapter.encode(flags))
      bindString(parameterIndex++, password)
    }
    notifyQueries(1248985031) { emit ->
      emit("Peer")
    }
    return result
  }

  /**
   * Keyed by the Peer's own id, so an existing row with that id is replaced by all seven values.
   */
  public fun peerUpdate(Peer: Peer): QueryResult<Long> {
    val result = driver.execute(1795135459, """
        |INSERT OR REPLACE INTO Peer (id, name, url, remoteID, localID, flags, password) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
      var parameterIndex = 0
      bindLong(parameterIndex++, Peer.id)
      bindString(parameterIndex++, Peer.name)
      bindString(parameterIndex++, Peer.url)
      bindLong(parameterIndex++, Peer.remoteID)
      bindLong(parameterIndex++, Peer.localID)
      bindLong(parameterIndex++, PeerAdapter.flagsAdapter.encode(Peer.flags))
      bindString(parameterIndex++, Peer.password)
    }
    notifyQueries(1795135459) { emit ->
      emit("Peer")
    }
    return result
  }

  /**
   * A separate Query subclass is needed because the SQL text depends on whether node is null. It
   * keeps node so each execute can rebuild the statement, and execute passes a null identifier
   * because one identifier cannot name two different SQL texts.
   */
  private inner class LogLatestByNodeQuery<out T : Any>(
    public val node: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under "Log", the name that insert, insertOrReplace and logDeleteAll emit, so this
     * query refreshes after those writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Log", listener = listener)
    }

    // A null node has to be matched with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log WHERE node ${ if (node == null) "IS" else "=" } ? ORDER BY id DESC LIMIT 1""",
        mapper, 1) {
      // Binds node even when it is null; with IS ?, a null binding matches rows whose node is
      // NULL.
      var parameterIndex = 0
      bindString(parameterIndex++, node)
    }

    override fun toString(): String = "HB.sq:logLatestByNode"
  }

  /**
   * Same shape as LogLatestByNodeQuery, but it returns all matching rows with no ordering or
   * limit.
   */
  private inner class LogEntriesByNodeQuery<out T : Any>(
    public val node: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Log", listener = listener)
    }

    // A null node has to be matched with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log WHERE node ${ if (node == null) "IS" else "=" } ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, node)
    }

    override fun toString(): String = "HB.sq:logEntriesByNode"
  }

  /**
   * Holds the exclusive lower bound for index1 and re-binds it on every execute.
   */
  private inner class LogEntriesByIndex1Query<out T : Any>(
    public val index1: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Log", listener = listener)
    }

    /**
     * The SQL text never changes, so unlike the node queries this one passes a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-792427334,
        """SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log WHERE index1 > ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, index1)
    }

    override fun toString(): String = "HB.sq:logEntriesByIndex1"
  }

  /**
   * Holds the exclusive lower bound for id; a refresh after an insert picks up the newly added
   * rows above it.
   */
  private inner class LogEntriesByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Log", listener = listener)
    }

    /**
     * Has no ORDER BY, so callers that need id order must sort the results themselves.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1170105782,
        """SELECT Log.id, Log.index1, Log.index2, Log.subject, Log.count, Log.node FROM Log WHERE id > ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "HB.sq:logEntriesById"
  }

  /**
   * Backs logGetIDFromIndex1 and is refreshed by Log writes like the other Log queries.
   */
  private inner class LogGetIDFromIndex1Query<out T : Any>(
    public val index1: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Log", listener = listener)
    }

    /**
     * ORDER BY id is what makes LIMIT 1 return the lowest matching id; without it, LIMIT 1 could
     * return any matching row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1909385966,
        """SELECT id FROM Log WHERE index1 > ? ORDER BY id LIMIT 1""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, index1)
    }

    override fun toString(): String = "HB.sq:logGetIDFromIndex1"
  }

  /**
   * Listens on "Peer", so peerAdd, peerUpdate and peerDelete all refresh it.
   */
  private inner class PeerGetByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Peer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Peer", listener = listener)
    }

    /**
     * Binds the name as a parameter and leaves the SQL text fixed, so the statement keeps one
     * identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(217853214,
        """SELECT Peer.id, Peer.name, Peer.url, Peer.remoteID, Peer.localID, Peer.flags, Peer.password FROM Peer WHERE name = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
    }

    override fun toString(): String = "HB.sq:peerGetByName"
  }
}
