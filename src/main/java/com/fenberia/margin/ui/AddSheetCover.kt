package com.fenberia.margin.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Reads a picked cover as JPEG bytes and stores them plus a decoded preview.
 * Returns nothing; it writes into the caller's mutable state.
 */
internal suspend fun loadAddSheetCover(
    context: Context,
    uri: Uri,
    photo: MutableState<ByteArray?>,
    preview: MutableState<Bitmap?>,
) {
    // photo is set before decoding, so the bytes are kept even if decoding fails.
    val bytes = coverJpeg(context, uri)
    photo.value = bytes
    // decodeByteArray returns null for undecodable bytes, which leaves preview null while photo
    // holds data.
    preview.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
