/*
 * Calls app.social.drop with the person's friendId; any failure reaches the caller.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Person

internal suspend fun dropFriend(
    app: MarginApp,
    person: Person,
) {
    app.social.drop(person.friendId)
}
