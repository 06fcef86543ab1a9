package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/**
 * A profile change; null fields are left out of the JSON, so the server keeps those values.
 */
@Serializable
internal data class PatchIn(val name: String?, val telegram: String?, val instagram: String?)
