package com.fenberia.margin.data

import android.os.Build

/**
 * Read once, when this file's class first loads; visible only here.
 */
private val sdk = Build.VERSION.SDK_INT
