package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Person

internal suspend fun dropFriendAndGoBack(
    app: MarginApp,
    person: Person,
    onBack: () -> Unit,
) {
    // Navigates back whether or not the drop succeeded.
    runCatching { app.social.drop(person.friendId) }
    // This runs only after drop has returned or thrown.
    onBack()
}
