/*
 * Makes random version-4 UUID strings in the standard 36-character hyphenated form.
 */
package com.fenberia.margin.data

import java.util.UUID

fun newUid(): String = UUID.randomUUID().toString()
