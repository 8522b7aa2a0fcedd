package com.example.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animate scroll to last message if not empty.
 */
suspend fun scrollToLastMessage(uiState: LocalChatUiState, listState: LazyListState) {
    // Guard needed: with no messages, size - 1 would be index -1.
    if (uiState.messages.isNotEmpty()) {
        listState.animateScrollToItem(uiState.messages.size - 1)
    }
}
