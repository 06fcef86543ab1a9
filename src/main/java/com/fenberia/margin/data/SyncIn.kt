/*
 * Request body for POST /v1/sync, built by push from the outbox.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncIn(val books: List<BookDto>, val logs: List<LogDto>)
