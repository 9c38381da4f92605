/*
 * Runs a bottom-bar app shell with its own back stack of routes. Each entry owns a ViewModelStore,
 * so a screen's view models live as long as its entry. onNavigate pushes a new entry for any route
 * except the back route. The back route pops the top entry and clears its store, but never pops
 * the last entry. The top entry picks the highlighted tab and the screen shown, and it is provided
 * as LocalViewModelStoreOwner so that screen's view models are scoped to it.
 */
package org.elvevel.hb

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.elvevel.hb.model.AppModel
import org.elvevel.hb.screens.HomeView
import org.elvevel.krch.KContext

// A screen on the back stack, with the view models of its own
private class NavEntry(val route: String) : ViewModelStoreOwner {
  override val viewModelStore = ViewModelStore()
}

@Composable
fun HomeNav(context: KContext) {
  // Held by the composition rather than by an entry, so HomeView keeps the same model across tab
  // changes.
  val appModel = remember { AppModel(context) }
  // Starts on Home, and back never pops below one entry, so last() below always finds an entry.
  val backStack = remember { mutableStateListOf(NavEntry(BottomBarScreen.Home.route)) }
  val onNavigate: (String) -> Unit = { route ->
    if (route != AppConstants.BACK_CLICK_ROUTE) backStack.add(NavEntry(route))
    else if (backStack.size > 1) backStack.removeAt(backStack.lastIndex).viewModelStore.clear()
  }
  val entry = backStack.last()

  Scaffold(bottomBar = {
    NavigationBar {
      // Tapping a tab pushes a new entry even when that tab is already shown, so the stack grows
      // with every tap.
      listOf(BottomBarScreen.Today, BottomBarScreen.Home, BottomBarScreen.Launches, BottomBarScreen.Profile).forEach {
        NavigationBarItem(
          selected = it == BottomBarScreen.fromRoute(entry.route),
          onClick = { onNavigate(it.route) },
          icon = { Icon(it.defaultIcon, contentDescription = null) },
          label = { Text(it.title) },
        )
      }
    }
  }) { padding ->
    Box(Modifier.padding(padding)) {
      CompositionLocalProvider(LocalViewModelStoreOwner provides entry) {
        // Any route not matched here, Home among them, shows HomeView with the shared appModel.
        when (entry.route) {
          BottomBarScreen.Launches.route -> ReelsView(onNavigate)
          BottomBarScreen.Profile.route -> ProfileView(onNavigate)
          AppScreen.Detail.route -> DetailsView(onNavigate)
          else -> HomeView(appModel, onNavigate)
        }
      }
    }
  }
}
