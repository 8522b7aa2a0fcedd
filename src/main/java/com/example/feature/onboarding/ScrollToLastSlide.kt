/*
 * Animates the pager to the final slide; an empty slides list gives index -1.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToLastSlide(
    pagerState: PagerState,
    slides: List<OnboardingSlide>
) {
    pagerState.animateScrollToPage(slides.lastIndex)
}
