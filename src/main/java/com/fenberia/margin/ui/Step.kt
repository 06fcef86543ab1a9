package com.fenberia.margin.ui

/** Onboarding steps. */
internal enum class Step { WELCOME, NAME, KEY, RESTORE }
