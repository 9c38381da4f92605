package org.elvevel.hb.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.elvevel.hb.Habitrack
import org.elvevel.hb.Peer
import kotlin.reflect.KClass

internal val KClass<Habitrack>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = HabitrackImpl.Schema

internal fun KClass<Habitrack>.newInstance(
  driver: SqlDriver,
  PeerAdapter: Peer.Adapter,
): Habitrack = HabitrackImpl(driver, PeerAdapter)
