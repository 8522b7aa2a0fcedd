/*
 * Animates the pager to the given index, passing it on unchanged.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}
