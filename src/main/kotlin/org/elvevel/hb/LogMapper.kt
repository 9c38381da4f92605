package org.elvevel.hb

// Makes a Log of a row of the Log table
internal object LogMapper : Function6<Long, Long, Long, String, Long, String?, Log> {
  /**
   * Arguments arrive in the row's column order, which must match the Log constructor's order.
   */
  override fun invoke(
    id: Long,
    index1: Long,
    index2: Long,
    subject: String,
    count: Long,
    node: String?,
  ): Log = Log(id, index1, index2, subject, count, node)
}
