/*
 * Serializable payload that bundles a name and a token with a nested DeviceIn.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterIn(val name: String, val token: String, val device: DeviceIn)
