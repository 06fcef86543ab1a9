/*
 * Internal serializable record holding only a device's id and name.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceIn(val id: String, val name: String)
