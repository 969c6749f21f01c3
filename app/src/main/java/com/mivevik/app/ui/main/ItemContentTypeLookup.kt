package com.mivevik.app.ui.main

/** Maps a list index to the content type of the item at that position. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must point into items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
