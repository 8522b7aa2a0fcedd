/*
 * Supplies a null content type for every list item, whatever it is.
 */
package com.example.feature.chat

/**
 * Content type function that always returns null, whatever the item.
 */
internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("unused") item: Any?): Nothing? {
        return null
    }
}
