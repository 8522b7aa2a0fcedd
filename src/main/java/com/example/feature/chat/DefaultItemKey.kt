package com.example.feature.chat

/**
 * Key function that always returns null, whatever the item.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("unused") item: Any?): Nothing? {
        return null
    }
}
