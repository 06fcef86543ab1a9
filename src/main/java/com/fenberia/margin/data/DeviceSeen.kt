/*
 * Serializable device id and name; firstSeen and lastSeen default to zero when missing from
 * decoded input.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSeen(
    val id: String,
    val name: String,
    val firstSeen: Long = 0,
    val lastSeen: Long = 0,
)
