/*
 * Holds a counter n, read and written through getN() and setN(), and two loops that raise it by
 * one each second without end. test() suspends its caller's coroutine forever; test2() launches
 * the loop in viewModelScope, so it stops only when the model is cleared.
 */
package org.elvevel.hb.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.elvevel.hb.log
import kotlin.time.Duration.Companion.seconds

class HBModel : ViewModel() {

  companion object {
    var count = 0
  }

  init {
    log.info { "created HBModel(): ${++count}" }
  }


    private  var n: Int = 0

    fun getN() = n

    fun setN(n:Int) {
      this.n = n
  }
  suspend  fun test () {
    log.trace { "test()" }
    while (true) {
      n++
      log.trace { "n is $n" }
      delay(1.seconds)
    }
  }

  fun test2 () {
    log.trace { "test2()" }
    viewModelScope.launch {
      while (true) {
        n++
        log.trace { "test2: n is $n" }

        delay(1.seconds)
      }
    }
  }
}
