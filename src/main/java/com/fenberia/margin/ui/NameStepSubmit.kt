package com.fenberia.margin.ui

import androidx.compose.runtime.MutableState

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.ApiError
import kotlinx.coroutines.CancellationException

/**
 * Creates the account with the entered name and calls [onCreated] on success;
 * on failure shows the error. Clears the busy flag unless cancelled.
 */
suspend fun nameStepSubmit(
    app: MarginApp,
    name: MutableState<String>,
    onCreated: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // An ApiError shows its own message; any other failure gets the generic network text. A
    // cancelled call stops here.
    runCatching { app.social.create(name.value) }
        .onSuccess { onCreated() }
        .onFailure { e -> if (e is CancellationException) throw e; error.value = if (e is ApiError) e.message else "Couldn't reach Margin. Check your internet and try again." }
    // Runs after success or failure alike; a cancelled call stops above.
    busy.value = false
}
