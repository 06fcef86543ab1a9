/*
 * Reads the telegram state once and passes it to social update as a named argument.
 */
package com.fenberia.margin.ui

import androidx.compose.runtime.MutableState
import com.fenberia.margin.MarginApp

suspend fun saveTelegram(app: MarginApp, telegram: MutableState<String>) {
  app.social.update(telegram = telegram.value)
}
