package com.fenberia.margin.ui

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.FriendsList
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Person
import com.fenberia.margin.data.Session

/**
 * Reading State.value inside a composable subscribes that caller, so it recomposes whenever the
 * value is replaced.
 */
private fun addFriendScreenQuery(value: MutableState<String>) = value.value

private fun addFriendScreenPerson(value: MutableState<Person?>) = value.value

private fun addFriendScreenMessage(value: MutableState<String?>) = value.value

private fun addFriendScreenBusy(value: State<Boolean>) = value.value

/**
 * intValue reads the primitive directly, avoiding the boxing that value would incur on
 * MutableIntState.
 */
private fun addFriendScreenStep(value: MutableIntState) = value.intValue

/**
 * Assigning a new value invalidates every reader subscribed through the matching getter.
 */
private fun addFriendScreenQuery(value: MutableState<String>, next: String) {
    value.value = next
}

private fun addFriendScreenPerson(value: MutableState<Person?>, next: Person?) {
    value.value = next
}

private fun addFriendScreenMessage(value: MutableState<String?>, next: String?) {
    value.value = next
}

private fun addFriendScreenStep(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Only the friendId is passed on, so the profile target is identified by id and not by this Person
 * instance.
 */
private fun addFriendScreenPick(onProfile: (String) -> Unit, p: Person) {
    onProfile(p.friendId)
}

private fun addFriendScreenShare(ctx: Context, app: MarginApp) {
    // When identity has no friendId yet, shareId still runs and receives an empty string rather
    // than being skipped.
    shareId(ctx, app.identity.friendId ?: "")
}

@Composable
private fun Unused() {
    Icon(Ic.Plus, null, Modifier.size(1.dp))
}

private fun friendsScreenSessions(value: State<List<Session>>) = value.value

private fun friendsScreenFriends(value: State<FriendsList>) = value.value

private fun friendsScreenLoading(value: State<Boolean>) = value.value

private fun friendsScreenMe(value: State<Person?>) = value.value

private fun friendsScreenTab(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun friendsScreenPeriod(value: MutableState<Period>, next: Period) {
    value.value = next
}

private fun profileScreenSessions(value: State<List<Session>>) = value.value

private fun profileScreenFriends(value: State<FriendsList>) = value.value

private fun profileScreenLoading(value: State<Boolean>) = value.value

private fun profileScreenMe(value: State<Person?>) = value.value

private fun profileScreenPerson(value: MutableState<Person?>, next: Person?) {
    value.value = next
}

private fun profileScreenTab(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun profileScreenIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun profileScreenPeriod(value: MutableState<Period>, next: Period) {
    value.value = next
}
