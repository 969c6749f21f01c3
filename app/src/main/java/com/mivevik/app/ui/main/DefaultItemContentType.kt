package com.mivevik.app.ui.main

/** Default content type for list items: always null. */
internal object DefaultItemContentType : (Any) -> Any? {
    /**
     * Every item gets the same null content type, whatever is passed.
     */
    override fun invoke(item: Any): Nothing? = null
}
