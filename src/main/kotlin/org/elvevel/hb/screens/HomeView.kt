/*
 * Builds the home screen in Compose. On first entry it asks the model to show today's data. It
 * then offers a row of buttons that run model operations in coroutines, move to the detail screen,
 * or open file dialogs. Below the buttons it lists the model's log lines. The load and save
 * dialogs go through FileKit launchers whose callbacks pass the chosen file to the model. Both the
 * log count and the list read the model's state value.
 */
package org.elvevel.hb.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.dialogs.compose.rememberFileSaverLauncher
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import org.elvevel.hb.AppScreen
import org.elvevel.hb.log
import org.elvevel.hb.model.AppModel

@Composable
fun HomeView(appModel: AppModel, onNavigate: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { appModel.state }
    // The key is the constant true, so this runs once when HomeView enters composition and not on
    // later recompositions. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(true) {
        log.error { "running launched effect" }
        appModel.displayToday()
    }

    // The picker offers only files with the json extension. A cancelled dialog hands null to the
    // callback, so the let block skips loadData.
    val singleFilePicker = rememberFilePickerLauncher(
        type = FileKitType.File("json"),
        dialogSettings = FileKitDialogSettings.createDefault()
    ) { file ->
        file?.let {
            appModel.loadData(it)
        }
    }
    // As with loading, the callback gets null when the dialog is cancelled, and nothing is saved.
    val saveFilePicker = rememberFileSaverLauncher(dialogSettings = FileKitDialogSettings.createDefault()) { file ->
        file?.let {
            appModel.saveData(it)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This reads appModel.state directly, while the list below reads the remembered reference
        // to the same object.
        val logCount = appModel.state.value.logs.size
        Text(text = "The Home View! logCount:$logCount")
        Spacer(Modifier.height(10.dp))
        FlowRow(
            modifier = Modifier.padding(end = 5.dp),
        ) {

            // Each model action runs in a coroutine from rememberCoroutineScope, which is
            // cancelled when HomeView leaves composition.
            Button(onClick = {
                scope.launch {
                    appModel.generateRandom()
                }
            }) {
                Text("Generate Random")
            }
            Button(onClick = {
                scope.launch {
                    appModel.addToLog()
                }
            }) {
                Text("Add To Log")
            }
            Button(onClick = {
                scope.launch {
                    appModel.clearLog()
                }
            }) {
                Text("Clear Log")
            }

            Button(onClick = {
                scope.launch {
                    appModel.saveRosary()
                }
            }) {
                Text("Save Rosary")
            }

            Button(onClick = {
                onNavigate(AppScreen.Detail.route)
            }) { Text(text = "Go To Detail") }

            Button(onClick = {
                singleFilePicker.launch()
            }) {
                Text(text = "Load File")
            }

            // The suggested name is hb_ plus the local time in the pattern yyyyMMdd_HHmm. A save
            // at 09:07 gives a name ending in _0907, and json is passed as the extension.
            Button(onClick = {
                val timestamp = Clock.System.now()
                    .toLocalDateTime(TimeZone.currentSystemDefault())
                    .format(LocalDateTime.Format { byUnicodePattern("yyyyMMdd_HHmm") })
                saveFilePicker.launch("hb_$timestamp", "json")
            }) {
                Text(text = "Save Data")
            }
        }
        Spacer(Modifier.height(10.dp))
        LazyColumn {
            // Each log string is shown in a disabled text field, so the list is read-only.
            items(state.value.logs) { log ->
                TextFieldForView(modifier = Modifier, value = log, enabled = false)
            }
        }
    }
}
