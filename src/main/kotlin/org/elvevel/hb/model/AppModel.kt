/*
 * Keeps a Compose state holding the rows of the database's today() query, refreshed by
 * displayToday() after each insert, clear, save or import. Inserts and the rosary save cast
 * context.rootCommand to HBRootCommand for its node ID and database path. File import and export
 * run as coroutines on the app's I/O dispatcher in viewModelScope, so those calls return at once.
 */
package org.elvevel.hb.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.path
import kotlin.random.Random
import kotlinx.coroutines.launch
import org.elvevel.hb.HBApp
import org.elvevel.hb.HBRootCommand
import org.elvevel.hb.Log
import org.elvevel.hb.LogType
import org.elvevel.hb.commands.importFromFile
import org.elvevel.hb.commands.saveToFile
import org.elvevel.hb.log
import org.elvevel.krch.KContext

class AppModel(val context: KContext): ViewModel() {

  companion object {
    var count = 0
  }

  val app = context.extension<HBApp>()

  init {
    log.info { "created AppModel(): ${++count} $context" }

  }

  data class LogListState(
    val isLoading: Boolean = false,
    val logs: List<Log> = emptyList(),
  )


  private val _state: MutableState<LogListState> = mutableStateOf(LogListState())
  val state: State<LogListState> = _state

  suspend fun insertLog(type: LogType, count: Int = 1) {
    log.trace { "AppModel::test()" }
    // await() makes the insert finish before displayToday() reads it back; the cast throws if the
    // root command is of another type.
    app.hbDatabase.insertLog(type, (context.rootCommand as HBRootCommand).nodeID, count.toLong()).await()
    displayToday()
  }

  suspend fun displayToday() {
    log.trace { "AppModel::displayToday()" }
    // isLoading is true while the query runs; each copy() keeps the other field, so old logs stay
    // visible until replaced.
    _state.value = _state.value.copy(isLoading = true)
    val logs = app.hbDatabase.today().executeAsList()
    _state.value = _state.value.copy(logs = logs)
    _state.value = _state.value.copy(isLoading = false)
  }

  /**
   * nextInt's upper bound is exclusive, so the count is 1 to 5.
   */
  suspend fun generateRandom() = insertLog(LogType.entries.random(), Random.nextInt(1, 6))

  suspend fun addToLog() = insertLog(LogType.THANG)

  suspend fun clearLog() {
    app.hbDatabase.queries.logDeleteAll()
    displayToday()
  }

  // All entries go to the database's path, with .json in place of .db
  suspend fun saveRosary() {
    // A path not ending in ".db" keeps its full name, so "data.sqlite" becomes "data.sqlite.json".
    saveToFile(context, (context.rootCommand as HBRootCommand).dbPath.toString().removeSuffix(".db") + ".json")
    displayToday()
  }

  fun loadData(file: PlatformFile) {
    log.debug { "loadData() file: $file path: ${file.path}"}
    viewModelScope.launch(app.ioDispatcher) {
      importFromFile(context,file.absolutePath(),updateState = true)
      displayToday()
    }
  }

  fun saveData(file: PlatformFile) {
    log.info { "saveData(): $file" }
    viewModelScope.launch(app.ioDispatcher){
      saveToFile(context,file.absolutePath())
    }
  }
}
