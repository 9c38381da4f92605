/*
 * Three full-screen screens lay out their content centred in a column and pass navigation back to
 * the caller through the onNavigate callback instead of navigating themselves. The reels and
 * profile screens send the detail route, while the details screen sends a back route. Profile and
 * details each obtain a ThangViewModel, show its counter and increment it.
 */
package org.elvevel.hb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.elvevel.hb.model.ThangViewModel

@Composable
fun ReelsView(onNavigate: (String) -> Unit) {
  Column(
    Modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    Text("Reels")
    Spacer(modifier = Modifier.height(50.dp))
    Button(onClick = { onNavigate(AppScreen.Detail.route) }) {
      Text("Go to Detail")
    }
  }
}

@Composable
fun ProfileView(onNavigate: (String) -> Unit) {
  // The factory lambda runs only when the current ViewModelStoreOwner holds no ThangViewModel yet,
  // so the counter survives recomposition.
  val viewModel = viewModel { ThangViewModel() }
  // This runs on every composition of the screen, not once per view model.
  log.info { "viewModel: $viewModel" }
  val count = viewModel.counter

  Column(
    Modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    Text("Profile")
    Button(onClick = { viewModel.incrementCount() }) {
      Text("Increment ${count.value}")
    }
    Spacer(modifier = Modifier.height(50.dp))
    Button(onClick = { onNavigate(AppScreen.Detail.route) }) {
      Text("Go to Detail")
    }
  }
}


@Composable
fun DetailsView(onNavigate: (String) -> Unit) {
  val viewModel = viewModel { ThangViewModel() }
  log.info { "viewModel: $viewModel" }
  val count = viewModel.counter

  Column(
    Modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
  ) {
    Text("Details")
    Spacer(modifier = Modifier.height(50.dp))
    Button(onClick = { viewModel.incrementCount() }) {
      Text("Increment ${count.value}")
    }
    // Back is passed as a route string, so it travels through the same onNavigate callback as
    // forward moves.
    Button(onClick = { onNavigate(AppConstants.BACK_CLICK_ROUTE) }) {
      Text("Back")
    }
  }
}
