/*
 * Serializable payload carrying a token and a DeviceIn; it matches RegisterIn minus the name.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RestoreIn(val token: String, val device: DeviceIn)
