/*
 * Calls app.social.accept with the person's friendId; any failure reaches the caller.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Person

internal suspend fun acceptFriend(
    app: MarginApp,
    person: Person,
) {
    app.social.accept(person.friendId)
}
