/*
 * Tests sync and watch between node B, run in this JVM or a separate one, and a server for node A,
 * checking what reaches A through its /node routes. The cases are a peer with a wrong password,
 * sending only entries after the peer's localID, and a two-way case where B's batch carries A's
 * own entry. Two more cover a long-running sync that follows new inserts and a watch that logs
 * what the server sends.
 */
package org.elvevel.hb

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import org.elvevel.krch.KEnvironmentJVM

class SyncTest {
  private val aDB = Hb.db("nodeA")
  private val server = Hb.server("A", aDB)
  private val bDB = Hb.db("nodeB")
  private val b = Hb.node("B", bDB)

  @AfterTest
  fun stop() = server.stop()

  /**
   * What A has stored from node B.
   */
  private fun onA() = Json.decodeFromString<List<JsonLog>>(server.get("/node/B"))

  private fun peerAdd(name: String, password: String, vararg flags: String) =
    Hb(*b, "peerAdd", "--name", name, "--url", server.url, "--password", password, *flags)

  private fun waitFor(condition: () -> Boolean) {
    // Polls every 100 ms for up to about 20 seconds.
    repeat(200) { if (condition()) return; Thread.sleep(100) }
    error("timed out")
  }

  @Test
  fun syncOnceSendsEachEntryOnce() {
    Hb(*b, "insert", "beer")
    Hb(*b, "insert", "vape", "--count", "2")
    peerAdd("bad", "wrong", "--enabled")
    val (badCode, bad) = Hb.exit(*b, "sync", "--peer", "bad", "--once")
    assertEquals(1, badCode, bad)
    // The websocket handshake is refused with 401, so nothing reaches A.
    assertContains(bad, "Error: Handshake exception, expected status code 101 but was 401")
    assertEquals(emptyList(), onA())

    peerAdd("a", server.password, "--enabled", "--push", "--pull")
    Hb(*b, "sync", "--peer", "a", "--once")
    assertEquals(listOf("beer", "vape"), onA().map { it.subject })
    // localID records how far B has sent: 2 after its two entries.
    assertContains(Hb(*b, "peerList"), "name=a, url=${server.url}, remoteID=0, localID=2")

    // The second sync sends only what came since
    Hb(*b, "insert", "gum")
    Hb(*b, "sync", "--peer", "a", "--once")
    assertEquals(listOf("beer", "vape", "gum"), onA().map { it.subject })
    // localID moves to 3 once gum is sent.
    assertContains(Hb(*b, "peerList"), "localID=3")

    val (code, out) = Hb.exit(*b, "sync", "--peer", "nobody", "--once")
    assertEquals(1, code)
    assertContains(out, "Error: Peer nobody not found")
  }

  @Test
  fun syncBothWaysSendsBackWhatThePeerHasAlready() {
    // A second server, on B's database, lets A sync to B first.
    val serverB = Hb.server("B", bDB)
    try {
      val a = Hb.node("A", aDB)
      Hb(*a, "insert", "beer")
      Hb(*a, "peerAdd", "--name", "b", "--url", serverB.url, "--password", serverB.password, "--enabled")
      Hb(*a, "sync", "--peer", "b", "--once")
      Hb(*b, "insert", "gum")
      peerAdd("a", server.password, "--enabled")
      // B's batch holds A's beer as well as its own gum
      val (code, out) = Hb.exit(*b, "sync", "--peer", "a", "--once")
      assertEquals(0, code, out)
      // beer appears only once, so A does not store a second copy of its own entry.
      assertEquals(listOf("beer", "gum"), Json.decodeFromString<List<JsonLog>>(server.get("/node/all")).map { it.subject })
    } finally {
      serverB.stop()
    }
  }

  @Test
  fun syncKeepsSendingNewEntries() {
    peerAdd("a", server.password, "--enabled")
    Hb(*b, "insert", "cigarette")
    val app = HBAppJVM()
    // Shares app with the sync run, so the test can insert through the same database and stop the
    // sync through app.kContext.
    val sync = thread { hbMain(arrayOf(*b, "sync", "--peer", "a"), app, KEnvironmentJVM(DEFAULT_ENV_SETTINGS)) }
    waitFor { onA().size == 1 }
    // Entries added through the sync's own database, which tells its queries of each change
    for (subject in listOf(LogType.BEER, LogType.GUM, LogType.SNUS)) {
      app.hbDatabase.insertLog(subject, "B")
      waitFor { onA().last().subject == subject.path() }
    }
    assertEquals(app.hbDatabase.logEntries().executeAsList().map { it.jsonLog }, onA())
    // Stops the sync's context so its thread can end within the join.
    app.kContext.running = false
    sync.join(10_000)
  }

  @Test
  fun watchFollowsThePeersNewEntries() {
    val err = ByteArrayOutputStream()
    val stderr = System.err
    System.setErr(PrintStream(err, true))
    try {
      peerAdd("a", server.password, "--enabled")
      val watch = thread { Hb.main(*b, "watch", "--peer", "a") }
      // Waits until watch reports its connection on stderr.
      waitFor { err.toString().contains("connecting to ws://localhost:${server.port}/watch") }
      // Gives the connection half a second before the insert.
      Thread.sleep(500)
      server.request("POST", "/insert/thang?count=2", server.password)
      // Inserting with count=2 sends entries of count 1, as the logged message shows.
      waitFor { err.toString().contains("received: LogEntries(logs=[Log(id=1") }
      assertContains(err.toString(), "subject=thang, count=1, node=A)])")
      // Then waits up to 10 seconds for watch's thread.
      server.stop()
      watch.join(10_000)
    } finally {
      System.setErr(stderr)
    }

    peerAdd("off", server.password)
    val (code, out) = Hb.exit(*b, "watch", "--peer", "off")
    assertEquals(1, code)
    // A peer added without --enabled is refused by watch with exit code 1.
    assertContains(out, "Error: Peer off is not enabled")
  }
}
