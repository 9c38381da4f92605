/*
 * Database interface exposing the generated queries. Its companion returns the schema and builds
 * instances from a driver and Peer adapter through the newInstance helper.
 */
package org.elvevel.hb

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.elvevel.hb.shared.newInstance
import org.elvevel.hb.shared.schema

interface Habitrack : Transacter {
  val hBQueries: HBQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = Habitrack::class.schema

    operator fun invoke(driver: SqlDriver, PeerAdapter: Peer.Adapter): Habitrack =
      Habitrack::class.newInstance(driver, PeerAdapter)
  }
}
