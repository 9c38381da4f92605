/*
 * A sealed set of screen routes with one member, Detail, at nav_detail.
 */
package org.elvevel.hb

sealed class AppScreen(val route: String) {

  data object Detail : AppScreen("nav_detail")
}
