/*
 * Describes one schema step from afterVersion to finalVersion and runs its body inside a
 * transaction the caller supplies, passing itself and the database.
 */
package org.elvevel.hb

import app.cash.sqldelight.TransactionWithoutReturn

class Migration(
  val description: String,
  val afterVersion: Int,
  val finalVersion: Int,
  val migration: TransactionWithoutReturn.(migration: Migration, db: HBDatabase) -> Unit,
) {

  init {
    // Rejects steps that don't move forward, e.g. 3 -> 3 throws.
    check(afterVersion < finalVersion) {
      "afterVersion $afterVersion >= finalVersion $finalVersion"
    }
  }

  fun run(db: HBDatabase, transaction: TransactionWithoutReturn) {
    transaction.migration(this, db)
  }

  override fun toString(): String = "Migration[$afterVersion -> $finalVersion]: $description"
}
