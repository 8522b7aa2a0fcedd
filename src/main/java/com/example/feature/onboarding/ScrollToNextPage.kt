/*
 * Animates the pager one page past the page currently shown.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(
    pagerState: PagerState
) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
