/*
 * Maps a list index to the key of the item there.
 */
package com.fenberia.margin.ui

private class ItemsKeyFn<T : Any?>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
