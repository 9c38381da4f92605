/*
 * Wraps a query's nullable MAX id in a LogMaxId.
 */
package org.elvevel.hb

internal object LogMaxIdMapper : Function1<Long?, LogMaxId> {
  override fun invoke(MAX: Long?): LogMaxId = LogMaxId(MAX)
}
