/*
 * UI tests that drive the desktop App against a fresh database of node ui, set up by one config
 * run for each test instance. One test presses the home buttons and checks the log count, the
 * saved JSON file and clearing. The other walks the bottom bar, the Detail screen and Back, and
 * checks that view model counters keep their values where they should.
 */
package org.elvevel.hb

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTestApi::class)
class AppTest {
  private val db = Hb.db("ui")
  private val context = Hb.run(*Hb.node("ui", db), "config").first

  @Test
  fun homeButtonsChangeTheList() = runComposeUiTest {
    setContent { App(context) }
    fun click(text: String, count: Int) {
      onNodeWithText(text).performClick()
      // Each click is checked against the logCount text it should lead to, waited for rather than
      // asserted at once.
      waitUntil { onAllNodes(hasText("logCount:$count", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
    click("Add To Log", 1)
    onNodeWithText("thang 1 ui", substring = true).assertExists()
    click("Generate Random", 2)
    onNodeWithText("Save Rosary").performClick()
    waitForIdle()
    // Save Rosary writes the log next to the database, with .json in place of .db, and the file
    // should hold the two entries.
    assertEquals(2, Json.decodeFromString<List<JsonLog>>(File(db.removeSuffix(".db") + ".json").readText()).size)
    click("Clear Log", 0)
  }

  /**
   * Requiring selectable as well as the text keeps a tab apart from other nodes showing the same
   * words.
   */
  private fun tab(title: String) = hasText(title) and isSelectable()

  @Test
  fun bottomBarAndDetailsNavigate() = runComposeUiTest {
    setContent { App(context) }
    onNode(tab("Home")).assertIsSelected()
    onNode(tab("Launches")).performClick()
    onNode(tab("Launches")).assertIsSelected()
    onNodeWithText("Reels").assertExists()

    onNode(tab("Profile")).performClick()
    onNodeWithText("Increment 0").performClick()
    onNodeWithText("Go to Detail").performClick()
    onNodeWithText("Details").assertExists()
    // Detail has its own entry and store, so its counter starts again at 0.
    onNodeWithText("Increment 0").performClick()
    onNodeWithText("Increment 1").assertExists()
    onNodeWithText("Back").performClick()
    onNode(tab("Profile")).assertIsSelected()
    // Back pops only Detail's entry, so Profile's counter still shows 1.
    onNodeWithText("Increment 1").assertExists()

    onNode(tab("Today")).performClick()
    onNode(tab("Today")).assertIsSelected()
    onNodeWithText("Go To Detail").performClick()
    onNodeWithText("Details").assertExists()
  }
}
