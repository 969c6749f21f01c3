package com.mivevik.app.ui.main

/** Maps a list index to the key of the item at that position. */
internal class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, otherwise the lookup throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
