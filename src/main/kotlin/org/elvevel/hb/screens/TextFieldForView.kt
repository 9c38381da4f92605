package org.elvevel.hb.screens

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.elvevel.hb.Log

// One log entry, read-only: its time (the top 48 bits of its key), subject, count and node
@Composable
fun TextFieldForView(modifier: Modifier, value: Log, enabled: Boolean) {
  // ushr 16 drops the version and random bits, leaving the ms from generateUUIDv7. For example,
  // index1 0x03E87ABC gives 1000.
  val time = Instant.fromEpochMilliseconds(value.index1 ushr 16).toLocalDateTime(TimeZone.currentSystemDefault())
  OutlinedTextField(
    value = "$time ${value.subject} ${value.count} ${value.node}",
    onValueChange = {},
    modifier = modifier,
    enabled = enabled,
    readOnly = true,
  )
}
