/*
 * Holds the shared route string used to signal a back click.
 */
package org.elvevel.hb

object AppConstants {
  const val BACK_CLICK_ROUTE = "back"
}
