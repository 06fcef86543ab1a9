/*
 * Pushes the repo through social while it still holds data, then wipes repo, social state and
 * identity, in that order.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.Identity

suspend fun wipeAll(app: MarginApp, identity: Identity) {
  app.social.push(app.repo)
  // Wipe all local state.
  app.repo.wipe()
  app.social.clear()
  identity.forget()
}
