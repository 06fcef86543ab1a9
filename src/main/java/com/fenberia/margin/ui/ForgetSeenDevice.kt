/*
 * Drops a seen device through the app's social layer, passing only its id.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.DeviceSeen

suspend fun forgetSeenDevice(app: MarginApp, seen: DeviceSeen) {
  app.social.forgetDevice(seen.id)
}
