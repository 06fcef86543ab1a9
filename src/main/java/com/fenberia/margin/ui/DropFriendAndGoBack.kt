package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Person
import kotlinx.coroutines.CancellationException

internal suspend fun dropFriendAndGoBack(
    app: MarginApp,
    person: Person,
    onBack: () -> Unit,
) {
    // Navigates back whether or not the drop succeeded; a drop cancelled because the screen was
    // already left goes back no further.
    runCatching { app.social.drop(person.friendId) }.onFailure { if (it is CancellationException) throw it }
    // This runs only after drop has returned or thrown.
    onBack()
}
