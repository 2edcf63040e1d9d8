/*
 * Provides the Compose pieces for editing a moment stored as epoch seconds: confirm, cancel and
 * body parts for a date dialog and a time input, plus a free-text ISO field with an apply button.
 * Each piece converts between epoch seconds and a LocalDateTime in japanZone and reports any
 * change through an onValueChange callback taking epoch seconds. Dialog visibility lives in
 * caller-owned MutableState<Boolean> flags that the buttons set to false. The text field keeps its
 * own draft string until the apply button pushes it.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

import net.evnobex.koyominomado.data.japanZone

/**
 * Shows the hour and minute zero-padded, so 9:05 renders as "09:05".
 */
@Composable
private fun RowScope.sourceTimeLabel(time: LocalDateTime): Unit = Text("%02d:%02d".format(time.hour, time.minute))

/**
 * Hides the date dialog by writing false into the caller's flag.
 */
private fun dismissDatePicker(openDatePicker: MutableState<Boolean>) = setShowDatePicker(openDatePicker, false)

@Composable
private fun confirmDateButton(
    state: DatePickerState,
    onValueChange: (Long) -> Unit,
    time: LocalDateTime,
    openDatePicker: MutableState<Boolean>,
) = TextButton(
    onClick =
        remember(
            state,
            onValueChange,
            time,
        ) {
            // The picker reports the chosen day at UTC midnight; combine that day with the
            // current time of day and read the result in the Japan zone.
            {
                // For example, a picked day of 2025-04-01 with a current time of 09:30 gives
                // 2025-04-01T09:30 in japanZone. If no day is picked, both lets short-circuit and
                // onValueChange is not called.
                state.selectedDateMillis
                    ?.let { selected ->
                        Instant
                            .ofEpochMilli(selected)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                            .atTime(time.toLocalTime())
                            .atZone(japanZone)
                            .toEpochSecond()
                    }?.let { epoch ->
                        onValueChange(epoch)
                    }

                // The dialog closes whether or not a date was selected.
                setShowDatePicker(openDatePicker, false)
            }
        },
    content = {
        Text("保存")
    },
)

/**
 * Closes the dialog without calling onValueChange, so the stored value is unchanged.
 */
@Composable
private fun dismissDateButton(
    openDatePicker: MutableState<Boolean>,
) = TextButton(onClick = remember { { setShowDatePicker(openDatePicker, false) } }, content = { Text("キャンセル") })

@Composable
private fun ColumnScope.datePickerContent(
    state: DatePickerState,
) = DatePicker(state = state)

private fun dismissTimePicker(openTimePicker: MutableState<Boolean>) = setShowTimePicker(openTimePicker, false)

@Composable
private fun confirmTimeButton(
    onValueChange: (Long) -> Unit,
    time: LocalDateTime,
    state: TimePickerState,
    openTimePicker: MutableState<Boolean>,
) = TextButton(
    onClick =
        remember(
            onValueChange,
            time,
            state,
        ) {
            {
                // Keeps the current date and replaces the time of day, dropping any seconds. For
                // example, 2025-04-01T09:30:45 with 14:05 chosen becomes 2025-04-01T14:05:00.
                onValueChange(time.toLocalDate().atTime(state.hour, state.minute).atZone(japanZone).toEpochSecond())

                setShowTimePicker(openTimePicker, false)
            }
        },
    content = {
        Text("保存")
    },
)

@Composable
private fun dismissTimeButton(
    openTimePicker: MutableState<Boolean>,
) = TextButton(onClick = remember { { setShowTimePicker(openTimePicker, false) } }, content = { Text("キャンセル") })

@Composable
private fun timePickerContent(
    state: TimePickerState,
) = TimeInput(state = state)

@Composable
private fun ColumnScope.sourceDateTextInput(
    value: Long,
    onValueChange: (Long) -> Unit,
) {
    // Keyed on value, so the draft text resets whenever the stored moment changes.
    val textValue =
        remember(value) {
            // Zeroing seconds and nanos makes toString print the short form, for example
            // 2025-04-01T09:30.
            mutableStateOf(
                Instant
                    .ofEpochSecond(value)
                    .atZone(japanZone)
                    .toLocalDateTime()
                    .withSecond(0)
                    .withNano(0)
                    .toString(),
            )
        }

    // Text that fails to parse or lies outside 1900..2100 gives null.
    val epochForParseResult =
        runCatching {
            // runCatching turns a parse exception into null, so malformed text marks the field as
            // an error instead of throwing.
            LocalDateTime
                .parse(getSourceText(textValue))
                .let { if (it.year in 1900..2100) it else null }
                ?.atZone(japanZone)
                ?.toEpochSecond()
        }.getOrNull()

    OutlinedTextField(
        value = getSourceText(textValue),
        onValueChange = remember(textValue) { { it -> setSourceText(textValue, it) } },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text("日時は ISO 8601 (2025-04-01T00:00 や 2025-04-01T00:00:00) で入力してください")
        },
        isError = epochForParseResult == null,
        singleLine = true,
    )

    // Enabled only when the draft parses and differs from the current value. This avoids pushing a
    // change that leaves the moment as it is.
    TextButton(
        onClick =
            remember(epochForParseResult, onValueChange) {
                {
                    epochForParseResult?.also(onValueChange)
                }
            },
        enabled = epochForParseResult != null && epochForParseResult != value,
        content = { Text("反映") },
    )
}

/**
 * These accessors read and write the Compose state. A write recomposes whatever read it.
 */
private fun getSourceText(state: MutableState<String>): String = state.value

private fun setSourceText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setShowDatePicker(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

private fun setShowTimePicker(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}
