package com.fenberia.margin.ui

/**
 * Index lookup that yields null for every index, ignoring its argument.
 */
private object ItemsKeyNull : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
