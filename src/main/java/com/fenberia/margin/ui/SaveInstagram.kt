/*
 * Reads the instagram state once and passes it to social update as a named argument.
 */
package com.fenberia.margin.ui

import androidx.compose.runtime.MutableState
import com.fenberia.margin.MarginApp

suspend fun saveInstagram(app: MarginApp, instagram: MutableState<String>) {
  app.social.update(instagram = instagram.value)
}
