/*
 * Command-line subcommand that reads a peer's name, URL, optional password and three on/off
 * switches, then passes itself to StorePeer to act on them.
 */
package org.elvevel.hb.peer

import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import kotlinx.coroutines.runBlocking
import org.elvevel.krch.KContext

class PeerAddCommand internal constructor(name: String) :
  KContext.KCommand(name) {


  val peerName: String by option("--name").required()

  val url: String by option().required()

  /**
   * Each flag is false unless its switch is given.
   */
  val pull by option().flag()
  val push by option().flag()
  val enabled by option().flag()


  val password: String? by option()

  override fun run() {
    // runBlocking holds the calling thread until StorePeer's coroutine body finishes.
    runBlocking(block = StorePeer(this))

  }
}
