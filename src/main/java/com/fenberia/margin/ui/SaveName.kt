/*
 * Reads the name state once and passes it to social update by name.
 */
package com.fenberia.margin.ui

import androidx.compose.runtime.MutableState
import com.fenberia.margin.MarginApp

suspend fun saveName(app: MarginApp, name: MutableState<String>) {
  app.social.update(name = name.value)
}
