/*
 * Creates a DesignEditSession for a composable and keeps it across recreation through
 * rememberSaveable, keyed by id and scope. The saved form stores id and scope beside the bytes,
 * and restore returns null when they do not match, so a new session is built instead. The
 * timestamp is kept in step with now.
 */
@file:JvmName("DesignEditSessionKt")

package net.evnobex.koyominomado.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

import java.io.Serializable
import java.time.Instant

import net.evnobex.koyominomado.design.HostSize

@Composable
internal fun rememberDesignEditSession(
    id: String,
    now: Instant,
    initialSize: Int = -1,
    initialPanel: Int = 0,
    scope: String = "",
    hostSizes: List<HostSize> = emptyList(),
): DesignEditSession {
    // The saver captures id and scope, so it is rebuilt whenever either of them changes.
    val saver = remember(id, scope) {
        listSaver<DesignEditSession, Serializable>(
            save = { listOf(id, scope, it.saveBytes()) },
            restore = { values ->
                if (values[0] == id && values[1] == scope) DesignEditSession.restore(values[2] as ByteArray)
                else null
            },
        )
    }
    val session = rememberSaveable(id, scope, saver = saver) {
        DesignEditSession(now, initialSize, initialPanel, hostSizes.getOrNull(initialSize))
    }
    // Updates only the timestamp, leaving the history and selections as they are when now changes.
    LaunchedEffect(now) { session.at = now }
    return session
}
