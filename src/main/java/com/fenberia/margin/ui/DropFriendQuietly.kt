/*
 * Calls app.social.drop with the person's friendId inside runCatching, so no exception escapes,
 * cancellation included.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Person

internal suspend fun dropFriendQuietly(
    app: MarginApp,
    person: Person,
) {
    // Failures are ignored.
    runCatching { app.social.drop(person.friendId) }
}
