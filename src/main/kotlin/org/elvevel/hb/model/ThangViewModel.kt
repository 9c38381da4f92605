/*
 * Gives each instance a name from a shared creation counter and exposes an observable Int counter
 * that incrementCount() raises by one; toString() shows both.
 */
package org.elvevel.hb.model

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel
import org.elvevel.hb.log

class ThangViewModel : ViewModel() {

  private var name: String
  companion object {
    var count = 0
  }

  init {
    // Post-increment, so the first instance is named "ThangViewModel: 0".
    name = "ThangViewModel: ${count++}"
  }

  private val _counter =
    mutableIntStateOf(
      0
    )

  val counter: State<Int> = _counter

  // logged after the counter exists, since toString() reads it
  init {
    log.info { "created ThangViewModel: $this" }
  }

  fun incrementCount() {
    _counter.intValue = _counter.intValue + 1
  }

  override fun toString(): String {
    return "$name: counter:${counter.value}"
  }
}
