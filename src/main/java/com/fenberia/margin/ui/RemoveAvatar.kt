/*
 * Removes the user's avatar through the app's social layer; takes no other input.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp

suspend fun removeAvatar(app: MarginApp) {
  app.social.removeAvatar()
}
