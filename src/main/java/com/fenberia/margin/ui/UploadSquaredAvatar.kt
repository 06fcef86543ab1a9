/*
 * Passes the result of squareJpeg for the given Uri to the social layer's avatar upload.
 */
package com.fenberia.margin.ui

import android.content.Context
import android.net.Uri
import com.fenberia.margin.MarginApp

suspend fun uploadSquaredAvatar(app: MarginApp, context: Context, uri: Uri) {
  app.social.uploadAvatar(squareJpeg(context, uri))
}
