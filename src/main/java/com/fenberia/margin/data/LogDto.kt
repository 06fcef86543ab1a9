package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/**
 * A reading session in its serialized form.
 *
 * @property uid stable identity for the session.
 * @property bookUid uid of the book the session belongs to.
 * @property fromPage first page given.
 * @property toPage last page given.
 * @property day day the pages were given.
 * @property at time the session was logged.
 * @property deleted soft-delete flag. Defaulted so input without the field still parses.
 */
@Serializable
data class LogDto(val uid: String, val bookUid: String, val fromPage: Int, val toPage: Int, val day: Long, val at: Long = 0, val deleted: Boolean = false)
