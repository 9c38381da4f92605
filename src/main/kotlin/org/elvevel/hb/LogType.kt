/*
 * Lists log kinds, each printed as its lowercase name, e.g. cigarette_pack.
 */
package org.elvevel.hb

enum class LogType {
  SNUS,
  SNUS_CAN,
  BEER,
  COCKTAIL,
  VAPE,
  GUM,
  CIGARETTE_PACK,
  CIGARETTE,
  THANG;

  fun path() = name.lowercase()
  override fun toString(): String = path()
}
