/*
 * Draws a labelled editor button, either filled or outlined. Both variants share onClick, enabled
 * and 14sp text, and each adds a 48dp minimum height after the caller's modifier.
 */
package net.evnobex.koyominomado.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Editor action button with a 48dp minimum height.
 * [primary] switches between a filled [Button] and an [OutlinedButton].
 */
@Composable
fun EditorActionButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The two branches differ only in the button type, so any change to size, text or enabled
    // handling must be made in both.
    if (primary) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
        ) { Text(label, fontSize = 14.sp) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
        ) { Text(label, fontSize = 14.sp) }
    }
}
