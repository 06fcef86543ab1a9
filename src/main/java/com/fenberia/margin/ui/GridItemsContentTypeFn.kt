/*
 * Maps a grid index to its item's content type; out-of-range indexes throw.
 */
package com.fenberia.margin.ui

private class GridItemsContentTypeFn<T : Any?>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
