/*
 * Starts a server for node A on a fresh database before each test and stops it after. The tests
 * check the open route and that admin routes answer 401 with no token or a wrong one. They check
 * that uploaded and inserted entries come back by node, for all nodes and for today. They also run
 * the --shutdown and --version options in a separate JVM.
 */
package org.elvevel.hb

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json

class ServerTest {
  private val db = Hb.db("server")
  private val server = Hb.server("A", db)

  private fun logs(path: String) = Json.decodeFromString<List<JsonLog>>(server.get(path))

  @AfterTest
  fun stop() = server.stop()

  @Test
  fun openRouteAnswers() {
    assertContains(server.get("/test"), "Hello world")
  }

  @Test
  fun adminRoutesNeedTheAdminPassword() {
    for (token in listOf(null, "wrong")) {
      assertEquals(401, server.request("GET", "/test2", token).statusCode())
      assertEquals(401, server.request("POST", "/shutdown", token).statusCode())
    }
    assertContains(server.request("GET", "/test2", server.password).body(), "Authenticated Hello world")
    // The reply arrives before the server ends, and the join then waits for its thread.
    assertEquals("Bye bye!\n", server.request("POST", "/shutdown", server.password).body())
    server.thread.join(10_000)
    assertFalse(server.thread.isAlive)
  }

  @Test
  fun entriesGoInAndComeOut() {
    // from 2004 and from now
    val upload = listOf(JsonLog("01000000-0000-7000-8000-000000000000", "beer", 3, "B"), Log(0, Utils.now() shl 16, 1, "vape", 1, "B").jsonLog)
    for (token in listOf(null, "wrong")) {
      assertEquals(401, server.request("POST", "/upload", token, Json.encodeToString(upload)).statusCode())
      assertEquals(401, server.request("POST", "/insert/snus", token).statusCode())
    }
    assertEquals(200, server.request("POST", "/upload", server.password, Json.encodeToString(upload)).statusCode())
    // count=2 is expected to give two entries of count 1, as the check of node A below shows.
    server.request("POST", "/insert/snus?count=2", server.password)
    server.request("POST", "/insert/gum", server.password)

    // B's entries come back exactly as uploaded.
    assertEquals(upload, logs("/node/B"))
    assertEquals(listOf("snus" to 1, "snus" to 1, "gum" to 1), logs("/node/A").map { it.subject to it.count })
    // all lists the upload first, then A's entries.
    assertEquals(upload + logs("/node/A"), logs("/node/all"))
    assertEquals(logs("/node/A").toSet(), logs("/node/A/today").toSet())
    // Only the entry keyed with the current time counts as today.
    assertEquals(upload.drop(1), logs("/node/B/today"))
    // Likewise all/today leaves out only the first, older upload.
    assertEquals(logs("/node/all").drop(1).toSet(), logs("/node/all/today").toSet())
  }

  @Test
  fun shutdownAndVersionOptions() {
    assertEquals(0 to "server version 0.0.1\n", Hb.exit("server", "--version"))
    val (refused, wrong) = Hb.exit(*Hb.node("B", db), "server", "--shutdown", "--port", "${server.port}")
    // B's password is wrong for A's server, so the shutdown is refused with exit code 1 and the
    // server keeps answering.
    assertEquals(1, refused, wrong)
    assertContains(wrong, "Error: the server refused the shutdown: 401")
    assertEquals(200, server.request("GET", "/test").statusCode())
    val (code, out) = Hb.exit(*Hb.node("A", db), "server", "--shutdown", "--port", "${server.port}")
    assertEquals(0, code, out)
    assertContains(out, "Bye bye!")
    server.thread.join(10_000)
    assertFalse(server.thread.isAlive)
  }
}
