package com.example.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.app.loadMoreUsers
import com.example.core.components.AbstractAvatar
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSuccess
import com.example.data.models.ActivityFilter
import com.example.data.models.FilterState
import com.example.data.models.SortOption
import com.example.data.models.User
import com.example.data.models.UserPreferences
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val genderOptions = listOf("All", "Male", "Female", "Non-binary")

@Composable
fun DiscoverScreen(
    users: List<User>,
    preferences: UserPreferences,
    filterState: FilterState,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    onToggleFilterVisibility: () -> Unit,
    onRefresh: () -> Unit,
    onFilterStateChanged: (FilterState) -> Unit,
    onResetFilters: () -> Unit,
    onUpdateLocation: (String, Float) -> Unit,
    onBlockUser: (String) -> Unit,
    onHideUser: (String) -> Unit,
    onOpenChat: (User) -> Unit,
    onCallAudio: (User) -> Unit,
    onCallVideo: (User) -> Unit
) {
    var showFilters by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Discover",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Refresh")
            }
            TextButton(onClick = {
                showFilters = !showFilters
                onToggleFilterVisibility()
            }) {
                Icon(Icons.Filled.FilterList, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Filters")
                if (filterState.activeCount > 0) {
                    Spacer(Modifier.width(4.dp))
                    Badge { Text("${filterState.activeCount}") }
                }
            }
        }

        if (isRefreshing || isLoadingMore) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("discover_progress"),
                color = LeloPrimary
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("discover_list"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (showFilters) {
                item(key = "filters") {
                    FilterPanel(
                        users = users,
                        preferences = preferences,
                        filterState = filterState,
                        onFilterStateChanged = onFilterStateChanged,
                        onResetFilters = onResetFilters,
                        onUpdateLocation = onUpdateLocation
                    )
                }
            }
            if (users.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = "No people match your filters",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
            items(users, key = { it.id }) { user ->
                UserCard(
                    user = user,
                    onOpenChat = onOpenChat,
                    onCallAudio = onCallAudio,
                    onCallVideo = onCallVideo,
                    onBlockUser = onBlockUser,
                    onHideUser = onHideUser
                )
            }
            item(key = "load_more") {
                TextButton(
                    onClick = { scope.launch { loadMoreUsers() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) {
                    Text("Load more")
                }
            }
        }
    }
}

@Composable
private fun UserCard(
    user: User,
    onOpenChat: (User) -> Unit,
    onCallAudio: (User) -> Unit,
    onCallVideo: (User) -> Unit,
    onBlockUser: (String) -> Unit,
    onHideUser: (String) -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("user_card_${user.id}")
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AbstractAvatar(displayName = user.displayName, seedColor = user.avatarSeed, size = 56.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(user.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        Text("${user.age}", style = MaterialTheme.typography.titleMedium)
                        if (user.isNewUser) {
                            Spacer(Modifier.width(6.dp))
                            Badge(containerColor = LeloSuccess) { Text("New") }
                        }
                    }
                    Text(user.formattedDistance, style = MaterialTheme.typography.bodySmall)
                    Text(
                        user.activityStatus.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            if (user.interests.isNotEmpty()) {
                Text(
                    text = user.interests.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                IconButton(onClick = { onOpenChat(user) }) {
                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Message", tint = LeloPrimary)
                }
                IconButton(onClick = { onCallAudio(user) }) {
                    Icon(Icons.Filled.Call, contentDescription = "Voice call")
                }
                IconButton(onClick = { onCallVideo(user) }) {
                    Icon(Icons.Filled.Videocam, contentDescription = "Video call")
                }
                IconButton(onClick = { onBlockUser(user.id) }) {
                    Icon(Icons.Filled.Block, contentDescription = "Block")
                }
                IconButton(onClick = { onHideUser(user.id) }) {
                    Icon(Icons.Filled.VisibilityOff, contentDescription = "Hide")
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterPanel(
    users: List<User>,
    preferences: UserPreferences,
    filterState: FilterState,
    onFilterStateChanged: (FilterState) -> Unit,
    onResetFilters: () -> Unit,
    onUpdateLocation: (String, Float) -> Unit
) {
    val maxRadius = preferences.subscriptionTier.getMaxRadarDistanceKm()
    val radius = filterState.maxDistanceKm.coerceIn(1f, maxRadius)
    var city by remember(filterState.currentLocation) { mutableStateOf(filterState.currentLocation) }
    val interestOptions = (users.flatMap { it.interests } + filterState.selectedInterests).distinct()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("filter_panel")
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Active filters: ${filterState.activeCount}",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onResetFilters) { Text("Reset") }
            }

            Text("Activity", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActivityFilter.entries.forEach { option ->
                    FilterChip(
                        selected = filterState.activityFilter == option,
                        onClick = { onFilterStateChanged(filterState.copy(activityFilter = option)) },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("activity_${option.name}")
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = filterState.newProfilesOnly,
                        role = Role.Switch,
                        onValueChange = { onFilterStateChanged(filterState.copy(newProfilesOnly = it)) }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("New profiles only", modifier = Modifier.weight(1f))
                Switch(checked = filterState.newProfilesOnly, onCheckedChange = null)
            }

            Text("Age: ${filterState.minAge} - ${filterState.maxAge}", style = MaterialTheme.typography.labelLarge)
            RangeSlider(
                value = filterState.minAge.toFloat()..filterState.maxAge.toFloat(),
                onValueChange = { range ->
                    onFilterStateChanged(
                        filterState.copy(minAge = range.start.roundToInt(), maxAge = range.endInclusive.roundToInt())
                    )
                },
                valueRange = 18f..50f,
                modifier = Modifier.testTag("age_slider")
            )

            Text("Distance: up to ${radius.roundToInt()} km", style = MaterialTheme.typography.labelLarge)
            Slider(
                value = radius,
                onValueChange = { onFilterStateChanged(filterState.copy(maxDistanceKm = it.roundToInt().toFloat())) },
                valueRange = 1f..maxRadius,
                modifier = Modifier.testTag("distance_slider")
            )

            Text("Gender", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                genderOptions.forEach { gender ->
                    FilterChip(
                        selected = filterState.genderPreference == gender,
                        onClick = { onFilterStateChanged(filterState.copy(genderPreference = gender)) },
                        label = { Text(gender) },
                        modifier = Modifier.testTag("gender_$gender")
                    )
                }
            }

            if (interestOptions.isNotEmpty()) {
                Text("Interests", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    interestOptions.forEach { interest ->
                        val selected = interest in filterState.selectedInterests
                        FilterChip(
                            selected = selected,
                            onClick = {
                                onFilterStateChanged(
                                    filterState.copy(
                                        selectedInterests = if (selected) filterState.selectedInterests - interest
                                        else filterState.selectedInterests + interest
                                    )
                                )
                            },
                            label = { Text(interest) },
                            modifier = Modifier.testTag("interest_$interest")
                        )
                    }
                }
            }

            Text("Sort by", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SortOption.entries.forEach { option ->
                    FilterChip(
                        selected = filterState.sortBy == option,
                        onClick = { onFilterStateChanged(filterState.copy(sortBy = option)) },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("sort_${option.name}")
                    )
                }
            }

            Text("Location", style = MaterialTheme.typography.labelLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it },
                    label = { Text("City") },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("location_city")
                )
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { onUpdateLocation(city.trim(), radius) }) {
                    Text("Set location")
                }
            }
        }
    }
}
