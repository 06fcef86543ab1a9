package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/** A status from the server. */
@Serializable
internal data class Status(val status: String)
