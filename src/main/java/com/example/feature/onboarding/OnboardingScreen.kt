/*
 * Renders a swipeable onboarding carousel built from a fixed slide list, with a Skip button,
 * clickable page dots and a Next or Get started button. OnboardingScreen owns one pager state and
 * one coroutine scope. It derives isLast from the pager's current page on every recomposition, and
 * that flag hides Skip and switches the bottom button between advancing and finishing. Each page
 * is drawn by OnboardingSlidePage from a single OnboardingSlide. The slide tag becomes a test tag,
 * so tests can address each slide, dot and the screen itself.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.core.theme.LeloSecondary
import com.example.core.theme.LeloSuccess
import com.example.core.theme.LeloPrimary
import kotlinx.coroutines.launch

/**
 * Slide order here is page order: index 0 is shown first and the last entry is the page where the
 * button finishes onboarding. Slides that leave out accentColor take OnboardingSlide's default.
 * Tags should stay unique, because each one becomes the test tag "onboarding_slide_<tag>".
 */
internal val onboardingSlides = listOf(
    OnboardingSlide(
        tag = "discover",
        title = "Meet people nearby",
        subtitle = "Browse members around you, filtered by distance, activity and interests.",
        primaryBadgeText = "Discover",
        icon = Icons.Filled.Explore,
        highlights = listOf("Distance filters", "Online now", "New members")
    ),
    OnboardingSlide(
        tag = "chat",
        title = "Chat in real time",
        subtitle = "Send messages, photos, videos and voice notes with delivery and read status.",
        primaryBadgeText = "Messages",
        icon = Icons.AutoMirrored.Filled.Chat,
        highlights = listOf("Voice notes", "One-time photos", "Read receipts"),
        accentColor = LeloSecondary
    ),
    OnboardingSlide(
        tag = "calls",
        title = "Voice and video calls",
        subtitle = "Call your matches directly from the chat when your plan allows it.",
        primaryBadgeText = "Calls",
        icon = Icons.Filled.Phone,
        highlights = listOf("Voice calls", "Video calls")
    ),
    OnboardingSlide(
        tag = "privacy",
        title = "Your privacy first",
        subtitle = "App lock, stealth mode and photo visibility keep you in control.",
        primaryBadgeText = "Privacy",
        icon = Icons.Filled.Lock,
        highlights = listOf("App lock", "Stealth mode", "Blocked list"),
        accentColor = LeloSuccess
    )
)

/**
 * Pages through onboardingSlides. Next moves one page, Skip jumps to the last slide, the dots
 * jump to their page, and the last slide's Get started calls onComplete.
 */
@Composable
fun OnboardingScreen(
    onComplete: () -> Unit
) {
    // The shared list is read once into a local so every use below sees the same slides and
    // indices.
    val slides = onboardingSlides
    // pageCount is a lambda, so the pager asks for the size when it needs it rather than capturing
    // a fixed number at creation.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from currentPage; with four slides lastIndex is 3, so
    // isLast is true only on the privacy slide.
    val isLast = pagerState.currentPage == slides.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .testTag("onboarding_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 48.dp height keeps the pager from shifting upward when Skip disappears on the
        // last page.
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Skip is not composed at all on the last page, so it can't be clicked there.
            if (!isLast) {
                // Scrolling the pager has to run in a coroutine, so the click launches it in the
                // remembered scope, which is tied to this composition.
                TextButton(onClick = { scope.launch { scrollToLastSlide(pagerState, slides) } }) {
                    Text("Skip")
                }
            }
        }

        // weight(1f) gives the pager all the height the top row, dots and button leave free.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) { page ->
            OnboardingSlidePage(slides[page])
        }

        Row(
            modifier = Modifier.padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One dot per slide. The current page's dot is drawn 12.dp in LeloPrimary and the
            // others 8.dp in the outline color, so the highlight follows swipes as well as clicks.
            slides.indices.forEach { index ->
                Box(
                    modifier = Modifier
                        .size(if (index == pagerState.currentPage) 12.dp else 8.dp)
                        .clip(CircleShape)
                        .background(
                            if (index == pagerState.currentPage) LeloPrimary
                            else MaterialTheme.colorScheme.outline
                        )
                        .clickable { scope.launch { scrollToPage(pagerState, index) } }
                        .testTag("onboarding_dot_$index")
                )
            }
        }

        // On the last page the click finishes onboarding through onComplete and scrolls nothing;
        // on every other page it only advances the pager, so onComplete can't fire before the last
        // slide is reached.
        Button(
            onClick = {
                if (isLast) onComplete() else scope.launch { scrollToNextPage(pagerState) }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
        ) {
            // The label reads the same isLast flag as the click handler, so the text and the
            // action always agree.
            Text(if (isLast) "Get started" else "Next", color = Color.White)
        }
    }
}

/**
 * Lays out one slide as a vertically centred column: a tinted icon circle, a pill badge, the title
 * and subtitle, then one dotted row per highlight. Every accent element uses slide.accentColor,
 * with the backgrounds at reduced alpha (0.15 for the circle, 0.2 for the badge) so the
 * full-strength icon and text stay readable on them. An empty highlights list just leaves the
 * bottom of the column empty.
 */
@Composable
private fun OnboardingSlidePage(slide: OnboardingSlide) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp).testTag("onboarding_slide_" + slide.tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(slide.accentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(slide.icon, contentDescription = null, tint = slide.accentColor, modifier = Modifier.size(56.dp))
        }
        Spacer(Modifier.height(20.dp))
        // RoundedCornerShape(50) is a 50 percent corner radius, which turns the badge into a pill
        // whatever its text width.
        Surface(shape = RoundedCornerShape(50), color = slide.accentColor.copy(alpha = 0.2f)) {
            Text(
                text = slide.primaryBadgeText,
                color = slide.accentColor,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = slide.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = slide.subtitle,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        slide.highlights.forEach { highlight ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(slide.accentColor))
                Spacer(Modifier.width(8.dp))
                Text(highlight, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}
