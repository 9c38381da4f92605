/*
 * Runs hb commands in this JVM against a fresh database of node a and checks their output and the
 * rows they leave. The tests cover the properties file as an option source, config, insert, and
 * Clikt usage errors run in a separate JVM. They also cover export and import between databases,
 * peers with their flags and a schema migration, and the UUIDv7 key time that the today query
 * selects by.
 */
package org.elvevel.hb

import java.io.File
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.elvevel.hb.commands.importFromFile

class CommandsTest {
  private val db = Hb.db("a")
  private val a = Hb.node("a", db)

  /**
   * Opens a database by running config as another node, x; the node id plays no part in reading
   * the rows.
   */
  private fun database(db: String) = Hb.run(*Hb.node("x", db), "config").first.extension<HBApp>().hbDatabase

  private fun entries(db: String) = database(db).logEntries().executeAsList()

  @Test
  fun testPrintsTheLastEntriesAndTheMessageFromTheProperties() {
    // The properties file in the temporary home sets test.message for the runs that follow. The
    // --message option given later overrides it.
    File(Hb.home, ".hb/hb.properties").writeText("test.message=from the properties\n")
    Hb(*a, "insert", "beer")
    val out = Hb(*a, "test")
    assertContains(out, "test.message = from the properties")
    // The output includes the single entry's id as its JSON form gives it.
    assertContains(out, entries(db).single().jsonLog.id)
    assertContains(Hb(*a, "test", "--message", "from the option"), "test.message = from the option")
  }

  @Test
  fun configPrintsTheSettingsInForce() {
    val out = Hb(*a, "config")
    assertContains(out, File(Hb.home, ".hb/hb.properties").path)
    assertContains(out, db)
    assertContains(out, "node id: a")
  }

  @Test
  fun insertAddsAnEntryOfThisNode() {
    Hb(*a, "insert", "snus", "--count", "4")
    val log = entries(db).single()
    assertEquals(Triple("snus", 4L, "a"), Triple(log.subject, log.count, log.node))
  }

  @Test
  fun usageErrorsGetClikt() {
    // Runs in its own JVM because a usage error ends the process with exit code 1.
    val (code, out) = Hb.exit(*a, "insert", "nothing")
    assertEquals(1, code)
    assertContains(out, "invalid choice: nothing")
    // Both required options are reported in the same run.
    val (missingCode, missing) = Hb.exit("--db", db, "config")
    assertEquals(1, missingCode)
    assertContains(missing, "missing option --admin-password")
    assertContains(missing, "missing option --node-id")
  }

  @Test
  fun exportedEntriesImportIntoAnotherDatabase() {
    Hb(*a, "insert", "beer", "--count", "2")
    Hb(*a, "insert", "cigarette_pack")
    val file = File(Hb.home, "export.json").path
    Hb(*a, "export", file)
    val other = Hb.db("b")
    Hb(*Hb.node("b", other), "insert", "gum")
    Hb(*Hb.node("b", other), "import", file)
    val logs = entries(db).map { it.jsonLog }
    // b keeps its own gum and gains every entry of a, so it has one more entry than a.
    assertEquals(logs.size + 1, entries(other).size)
    assertTrue(entries(other).map { it.jsonLog }.containsAll(logs))

    // With updateState the file's entries replace the log
    importFromFile(Hb.run(*Hb.node("b", other), "config").first, file, updateState = true)
    // After the replace, b holds exactly a's entries, in a's order.
    assertEquals(logs, entries(other).map { it.jsonLog })
  }

  @Test
  fun peerFlagsAndFieldsRoundTripThroughTheDatabase() {
    Hb(*a, "peerAdd", "--name", "p1", "--url", "http://localhost:1", "--push", "--password", "secret")
    Hb(*a, "peerAdd", "--name", "p2", "--url", "http://localhost:2", "--enabled", "--pull")
    val out = Hb(*a, "peerList")
    // Flags not given are false, and remoteID and localID start at 0.
    assertContains(out, "name=p1, url=http://localhost:1, remoteID=0, localID=0, flags=PeerFlags(enabled=false, push=true, pull=false)")
    assertContains(out, "name=p2, url=http://localhost:2, remoteID=0, localID=0, flags=PeerFlags(enabled=true, push=false, pull=true)")
    // peerList does not print the password.
    assertFalse(out.contains("secret"))

    // A database of version 7 gets the peers table in its migration to 8
    val old = Hb.db("v7")
    DriverManager.getConnection("jdbc:sqlite:$old").use {
      // Builds a version 7 database by hand, with only the Log table and user_version set to 7.
      it.createStatement().executeUpdate("CREATE TABLE Log (id INTEGER PRIMARY KEY AUTOINCREMENT, index1 INTEGER NOT NULL, index2 INTEGER NOT NULL, subject TEXT NOT NULL, count INTEGER NOT NULL DEFAULT(1), node TEXT); PRAGMA user_version = 7")
    }
    Hb(*Hb.node("a", old), "peerAdd", "--name", "p3", "--url", "http://localhost:3", "--password", "secret")
    // Listing p3 shows the migrated table stores and returns rows.
    assertContains(Hb(*Hb.node("a", old), "peerList"), "name=p3, url=http://localhost:3")
  }

  @Test
  fun uuidv7CarriesTheTimeThatTodaySelectsBy() {
    val ms = Utils.now()
    val uuid = UuidUtils.generateUUIDv7(ms)
    // Shifting the top half right by 16 gives back the ms that went into it.
    assertEquals(ms, uuid.mostSignificantBits ushr 16)
    assertEquals(7, uuid.version())
    // Variant 2 comes from the low half's top two bits, 10: the random value is shifted right by
    // 2, then the top bit is set.
    assertEquals(2, uuid.variant())

    Hb(*a, "insert", "vape")
    val database = database(db)
    // An entry inserted now falls on today, so today() finds it.
    assertEquals(listOf("vape"), database.today().executeAsList().map { it.subject })
    // One day (86,400,000 ms) after now, fromTime finds nothing, so selection goes by the time in
    // the key.
    assertEquals(emptyList(), database.fromTime(ms + 86_400_000).executeAsList())
  }
}
