package org.elvevel.hb.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.vinceglb.filekit.PlatformFile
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

  val app = context.extensions.first { it is HBApp } as HBApp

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
    app.hbDatabase.insertLog(type, (context.rootCommand as HBRootCommand).nodeID, count.toLong()).await()
    displayToday()
  }

  suspend fun displayToday() {
    log.trace { "AppModel::displayToday()" }
    _state.value = _state.value.copy(isLoading = true)
    val logs = app.hbDatabase.today().executeAsList()
    _state.value = _state.value.copy(logs = logs)
    _state.value = _state.value.copy(isLoading = false)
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
