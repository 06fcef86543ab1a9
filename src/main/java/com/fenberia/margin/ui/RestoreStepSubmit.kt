package com.fenberia.margin.ui

import androidx.compose.runtime.MutableState

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.ApiError
import kotlinx.coroutines.CancellationException

/**
 * Restores the account for the given key digits, loads its library into the
 * repo, refreshes and marks the identity as saved.
 */
suspend fun restoreStepSubmit(
    app: MarginApp,
    digits: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { app.social.restore(digits).also { library -> app.repo.restore(library) } }
        .onSuccess {
            // Refresh and markSaved run only after the repo holds the restored library.
            app.social.refresh()
            app.identity.markSaved()
        }
        .onFailure { e -> if (e is CancellationException) throw e; error.value = if (e is ApiError) e.message else "Couldn't reach Margin. Check your internet and try again." }
    // Cleared whether the restore succeeded or failed; a cancelled call stops above.
    busy.value = false
}
