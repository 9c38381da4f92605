/*
 * Holds a peer's three switches and packs them into one bit mask.
 */
package org.elvevel.hb.commands

import kotlinx.serialization.Serializable

@Serializable
data class PeerFlags(val enabled: Boolean, val push: Boolean, val pull: Boolean) {
  companion object {
    const val FLAG_ENABLED = 0x1
    const val FLAG_PUSH = 0x2
    const val FLAG_PULL = 0x4
  }

  /**
   * With all three set the result is 0x7, and with push alone it is 0x2.
   */
  fun flags() =
    (if (push) FLAG_PUSH else 0) or
      (if (pull) FLAG_PULL else 0) or
      if (enabled) FLAG_ENABLED else 0

}
