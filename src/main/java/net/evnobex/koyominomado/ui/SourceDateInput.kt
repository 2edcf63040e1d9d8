/*
 * Edits an optional timestamp that is stored as epoch seconds but shown and entered as Japan local
 * time. A toggle switches between null and the current instant. When a value is present, the date
 * and time buttons open Material pickers, and a text field accepts either a yyyy-MM-dd date with
 * an optional H:mm time or raw epoch seconds. Each edit goes out through change, and the
 * composable holds only dialog visibility and a text draft, so the display updates only when the
 * caller passes the new value back.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import net.evnobex.koyominomado.data.japanZone

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceDateInput(value: Long?, change: (Long?) -> Unit) {
    // Turning the toggle on seeds the value with the current instant; turning it off sends null.
    DesignerToggle("日時を指定する", value != null) { enabled ->
        change(if (enabled) Instant.now().epochSecond else null)
    }
    // Nothing below runs for a null value, so the pickers and the text field always work on a real
    // instant.
    if (value == null) return

    // This is recomputed from value on each recomposition, and both pickers build their result
    // from it.
    val local = Instant.ofEpochSecond(value).atZone(japanZone).toLocalDateTime()
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { showDate = true }) {
            Text("${local.year}年${local.monthValue}月${local.dayOfMonth}日", fontSize = 13.sp)
        }
        OutlinedButton(onClick = { showTime = true }) {
            // Zero padding makes hour 9 and minute 5 show as 09:05.
            Text("${"%02d".format(local.hour)}:${"%02d".format(local.minute)}", fontSize = 13.sp)
        }
    }
    Text(text = "日本時間", color = Muted, fontSize = 12.sp)

    if (showDate) {
        // The picker works in UTC midnight millis; the chosen day keeps the current time of day.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = local.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            yearRange = 1900..2100,
        )
        // If no date is selected, OK sends nothing but still closes the dialog.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    val pickedDate = state.selectedDateMillis
                        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    if (pickedDate != null) {
                        // The picked day keeps the current hour and minute in Japan time, but
                        // atTime sets the seconds to zero.
                        val next = pickedDate.atTime(local.hour, local.minute).atZone(japanZone).toInstant().epochSecond
                        change(next)
                    }
                    showDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDate = false }) { Text("キャンセル") } },
        ) { DatePicker(state = state) }
    }

    if (showTime) {
        // The third argument puts the picker in 24-hour mode. Confirming replaces only the hour
        // and minute, so the seconds are kept.
        val state = rememberTimePickerState(local.hour, local.minute, true)
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    change(local.withHour(state.hour).withMinute(state.minute).atZone(japanZone).toInstant().epochSecond)
                    showTime = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text("キャンセル") } },
            title = { Text("時刻") },
            text = { TimePicker(state = state) },
        )
    }

    DesignerSection("日時を直接入力") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying on value rebuilds the draft whenever the value changes. The draft is
            // unpadded, so 9:05 appears as "9:5", which the regex still accepts because it allows
            // one- or two-digit fields.
            var input by remember(value) {
                val shown = Instant.ofEpochSecond(value).atZone(japanZone).toLocalDateTime()
                mutableStateOf("${shown.year}-${shown.monthValue}-${shown.dayOfMonth} ${shown.hour}:${shown.minute}")
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("UNIX 時刻または yyyy-MM-dd HH:mm") },
                singleLine = true,
            )
            // After a successful parse the draft is cleared. If the caller passes back a different
            // value, the remember key refills it.
            Button(onClick = {
                // Accepts either a date with optional time in Japan time, or raw epoch seconds.
                val match = Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})(?:\s+(\d{1,2}):(\d{1,2}))?$""").matchEntire(input.trim())
                val next = match?.let {
                    // Invalid fields such as month 13 turn into null here. The elvis then tries
                    // toLongOrNull, which fails on the dashes, so nothing is applied.
                    runCatching {
                        // An optional group that did not match yields an empty string, so a date
                        // without a time becomes midnight Japan time.
                        LocalDateTime.of(
                            it.groupValues[1].toInt(),
                            it.groupValues[2].toInt(),
                            it.groupValues[3].toInt(),
                            it.groupValues[4].ifBlank { "0" }.toInt(),
                            it.groupValues[5].ifBlank { "0" }.toInt(),
                        ).atZone(japanZone).toInstant().epochSecond
                    }.getOrNull()
                } ?: input.trim().toLongOrNull()
                if (next != null) { input = ""; change(next) }
            }, enabled = input.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("適用") }
        }
    }
}
