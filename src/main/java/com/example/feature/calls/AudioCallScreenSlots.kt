/*
 * Defines two composable slots as shared top-level lambdas: a padded row with a lock icon beside a
 * bold encryption label, and a white hang-up icon.
 */
package com.example.feature.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.theme.LeloSecondary

/**
 * Stored in a top-level val, so one lambda instance is shared by every caller instead of being
 * rebuilt on each recomposition.
 */
internal val audioCallEncryptedLabel: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The description is null because the text beside the icon already says it; a screen
        // reader would otherwise announce it twice.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = LeloSecondary
        )
        // The 6dp gap separates the 14dp icon from the text, and the row centres both vertically.
        Spacer(Modifier.width(6.dp))
        // The fixed uppercase text, in the same secondary color as the icon, is the only part a
        // screen reader announces; 1sp letter spacing widens the small label.
        Text(
            "P2P ENCRYPTED VOICE", 
            style = MaterialTheme.typography.labelSmall, 
            color = LeloSecondary,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Same 34dp size and white tint as endVideoCallIcon, so hang-up looks alike on audio and video
 * calls.
 */
internal val audioCallEndIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.CallEnd, 
        contentDescription = "End Call", 
        modifier = Modifier.size(34.dp), 
        tint = Color.White
    )
}
