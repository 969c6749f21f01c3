package com.mivevik.app.ui.main

/** Maps a list index to the key of the item at that position. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must point into items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
