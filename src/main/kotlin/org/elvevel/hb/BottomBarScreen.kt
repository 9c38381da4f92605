/*
 * Defines the four bottom-bar destinations, each pairing a route key with a display title and a
 * default icon. fromRoute turns a route string back into its destination.
 */
package org.elvevel.hb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because title is a var on singleton objects, reassigning it changes it for every reader of that
 * destination.
 */
sealed class BottomBarScreen(val route: String, var title: String, val defaultIcon: ImageVector) {

  data object Today : BottomBarScreen("TODAY", "Today", Icons.Default.Today)
  data object Home : BottomBarScreen("HOME", "Home", Icons.Default.Home)
  data object Launches : BottomBarScreen("LAUNCHES", "Launches", Icons.Default.RocketLaunch)
  data object Profile : BottomBarScreen("PROFILE", "Profile", Icons.AutoMirrored.Filled.Login)

  companion object {
    /**
     * Matching is exact and case-sensitive: "HOME" gives Home, but "home", null or any unknown
     * route gives null.
     */
    fun fromRoute(route: String?): BottomBarScreen? = when (route) {
      Profile.route -> Profile
      Today.route -> Today
      Launches.route -> Launches
      Home.route -> Home
      else -> null
    }
  }
}
