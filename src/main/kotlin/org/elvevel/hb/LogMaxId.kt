/*
 * Carries a single nullable Long, MAX, which may be null.
 */
package org.elvevel.hb

data class LogMaxId(
  val MAX: Long?)
