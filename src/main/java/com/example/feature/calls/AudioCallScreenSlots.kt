package com.example.feature.calls

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.theme.LeloSecondary

/**
 * Stored in a top-level val, so one lambda instance is shared by every caller instead of being
 * rebuilt on each recomposition.
 */
internal val audioCallEncryptedLabel: @Composable () -> Unit = {
    Row(
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
    ) {
        // The description is null because the text beside the icon already says it; a screen
        // reader would otherwise announce it twice.
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(14.dp),
            tint = LeloSecondary
        )
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
        androidx.compose.material3.Text(
            "P2P ENCRYPTED VOICE", 
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall, 
            color = LeloSecondary,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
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
