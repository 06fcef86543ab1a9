/*
 * Suspends the caller until app.updates.download() returns, passing through whatever it throws.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.MarginApp

suspend fun todayUpdateDownload(app: MarginApp) {
    app.updates.download()
}
