/*
 * Keeps an ordered, observable list of overlays and drives their enter and exit. present gives
 * each overlay a new id, wraps it in an OverlayEntry and appends it, and that entry's transition
 * already targets visible. dismiss and dismissAll only flip the target to false, so the entry
 * stays listed while it animates out. remove, called once the exit has played, deletes the entry
 * and then runs its onDismissed callback.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class OverlayController {

    /** Observed by [OverlayLayer]; changed only by [present] and [remove]. */
    val entries: SnapshotStateList<OverlayEntry> = mutableStateListOf()

    /**
     * This starts at 1 and only increases, so each entry from one controller gets a distinct id.
     */
    private var nextId = 1L

    /** Shows [content] in the given [style] and returns its entry; prefer the typed helpers. */
    fun present(
        style: OverlayStyle,
        onDismissed: (() -> Unit)? = null,
        content: @Composable (dismiss: () -> Unit) -> Unit,
    ): OverlayEntry {
        val entry = OverlayEntry(nextId++, style, onDismissed, content)
        entries.add(entry)
        return entry
    }

    /** Presents [content] as a sheet. */
    fun sheet(
        onDismissed: (() -> Unit)? = null,
        content: @Composable (dismiss: () -> Unit) -> Unit,
    ): OverlayEntry = present(OverlayStyle.Sheet, onDismissed, content)

    fun fullScreen(
        onDismissed: (() -> Unit)? = null,
        content: @Composable (dismiss: () -> Unit) -> Unit,
    ): OverlayEntry = present(OverlayStyle.FullScreen, onDismissed, content)

    /** A confirmation presented as an action sheet; confirming dismisses it first. */
    fun confirm(
        title: String,
        message: String? = null,
        confirmTitle: String,
        destructive: Boolean = true,
        cancelTitle: String = "Vazgeç",
        onConfirm: () -> Unit,
    ) {
        // The entry is not returned, so a caller cannot dismiss this sheet on its own, though
        // dismissAll still reaches it.
        present(OverlayStyle.ActionSheet) { dismiss ->
            ActionSheetContent(
                title = title,
                message = message,
                confirmTitle = confirmTitle,
                isDestructive = destructive,
                cancelTitle = cancelTitle,
                onDismiss = dismiss,
                onConfirm = { dismiss(); onConfirm() },
            )
        }
    }

    /** Animates the entry out; it leaves [entries] once the exit finishes. */
    fun dismiss(entry: OverlayEntry) {
        entry.state.targetState = false
    }

    fun dismissAll() {
        // Entries stay in the list until each exit finishes and remove is called for it.
        entries.forEach { it.state.targetState = false }
    }

    /** Called by [OverlayLayer] once a dismissal has fully played out. */
    internal fun remove(entry: OverlayEntry) {
        // remove returns false for an entry that is already gone, so onDismissed runs at most
        // once.
        if (entries.remove(entry)) entry.onDismissed?.invoke()
    }
}
