package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/**
 * Accepted friends plus pending incoming and outgoing requests.
 */
@Serializable
data class FriendsList(
    val friends: List<Person> = emptyList(),
    val incoming: List<Person> = emptyList(),
    val outgoing: List<Person> = emptyList()
)
