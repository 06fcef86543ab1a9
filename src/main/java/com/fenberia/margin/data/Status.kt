package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/** A status from the server. */
@Serializable
private data class Status(val status: String)
