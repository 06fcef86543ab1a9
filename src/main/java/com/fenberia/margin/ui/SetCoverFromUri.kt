/*
 * Builds a cover with coverJpeg from the image at uri, then saves it on entry id.
 */
package com.fenberia.margin.ui

import android.content.Context
import android.net.Uri
import com.fenberia.margin.data.Repo

suspend fun setCoverFromUri(context: Context, uri: Uri, repo: Repo, id: Long) {
    repo.setCover(id, coverJpeg(context, uri))
}
