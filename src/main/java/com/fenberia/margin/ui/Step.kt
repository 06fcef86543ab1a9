package com.fenberia.margin.ui

/** Onboarding steps. */
private enum class Step { WELCOME, NAME, KEY, RESTORE }
