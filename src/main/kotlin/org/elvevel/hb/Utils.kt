package org.elvevel.hb

import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object Utils {
  /**
   * Wall-clock ms, which can jump when the system clock is changed.
   */
  fun now(): Long = System.currentTimeMillis()

  // Epoch ms of this day's local midnight
  val today: Long
    get() = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/**
 * ms must be below 2^48. The shift by 16 drops any higher bits.
 */
object UuidUtils {
  private val random = SecureRandom()

  // RFC 9562 version 7: the time in ms in the top 48 bits, then the version, the variant and random bits
  fun generateUUIDv7(ms: Long): UUID = UUID(
    (ms shl 16) or 0x7000L or (random.nextLong() and 0xFFFL),
    (random.nextLong() ushr 2) or Long.MIN_VALUE,
  )
}
