/*
 * Holds ready-made composable slot lambdas (icons, labels and the "Protected" badge) that chat
 * screens pass to content parameters such as IconButton's content. Tints that use
 * MaterialTheme.colorScheme are read when a lambda runs inside composition, so they follow the
 * active light or dark scheme. The Lelo colors and Color.White stay fixed in every theme. Icons
 * with a null contentDescription depend on nearby text for their spoken label. The object keeps no
 * mutable state, and each lambda must be invoked from a composable context.
 */
package com.example.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Videocam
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

import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSecondary

/**
 * Each slot lambda is built once, when the object is first used, so callers pass the same instance
 * on every recomposition instead of a new lambda.
 */
internal object ChatScreenSlots {
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, so the arrow keeps pointing
     * toward "back".
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The onSurface tint is read from the theme at composition time, so this icon tracks light and
     * dark schemes like the other top-bar icons.
     */
    val audioCallIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Call, contentDescription = "Audio call", tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Has the same onSurface tint and default Icon size as audioCallIcon, so the two call actions
     * match when placed side by side.
     */
    val videoCallIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Videocam, contentDescription = "Video call", tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * MoreVert is the vertical three-dot glyph, the usual trigger for an overflow menu.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert, contentDescription = "More", tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Uses the fixed LeloError color instead of a theme role, so the label keeps the same color in
     * every theme and matches blockIcon.
     */
    val blockUserText: @Composable () -> Unit = {
        Text("Block User", color = LeloError)
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and any spoken label must come from nearby content.
     */
    val blockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Block, contentDescription = null, tint = LeloError)
    }

    /**
     * onSurfaceVariant gives this icon lower emphasis than the onSurface top-bar icons.
     */
    val cancelReplyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription = "Cancel reply", tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Set explicitly to 20.dp, the same size as sendIcon and sendVoiceIcon; without the modifier
     * it would take the default Icon size.
     */
    val discardVoiceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Discard voice note",
            tint = LeloError,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * This matches sendIcon exactly except for its contentDescription, which lets screen readers
     * tell the two send actions apart.
     */
    val sendVoiceIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send voice note",
            tint = Color.White,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Keeps the default size and a LeloSecondary tint, unlike the 20.dp white send icons.
     */
    val attachMediaIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AttachFile, contentDescription = "Attach media", tint = LeloSecondary
        )
    }

    /**
     * Sets no color or style, so the text takes whatever placeholder styling the hosting text
     * field supplies.
     */
    val privateMessagePlaceholder: @Composable () -> Unit = {
        Text("Type a private message...")
    }

    /**
     * The white tint needs a colored background behind it; on a light surface the icon would not
     * be visible.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            tint = Color.White,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * At 22.dp the mic is slightly larger than the 20.dp send icons, and it uses the LeloPrimary
     * tint.
     */
    val recordVoiceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Mic,
            contentDescription = "Record voice note",
            tint = LeloPrimary,
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * Shares the white tint of savePhotoIcon and the badge, so all photo controls use one color.
     */
    val closePhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    /**
     * saveVideoIcon differs from this only in its description.
     */
    val savePhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Download, contentDescription = "Save Photo", tint = Color.White)
    }

    /**
     * The shield has no description because the "Protected" text beside it already carries the
     * meaning for accessibility.
     */
    val protectedPhotoBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Default.Shield, null,
                tint = Color.White,
                modifier = Modifier.size(14.dp)
            )
            // The 4.dp gap separates the 14.dp shield from the 11.sp label.
            Spacer(Modifier.width(4.dp))
            // The font size is in sp, so it scales with the user's font setting while the 14.dp
            // icon and spacer do not.
            Text(
                "Protected", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * This duplicates closePhotoIcon, so a change to one does not reach the other.
     */
    val closeVideoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    /**
     * Only the description differs from savePhotoIcon.
     */
    val saveVideoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Download, contentDescription = "Save Video", tint = Color.White)
    }

    /**
     * This duplicates protectedPhotoBadge, so padding, size or text changes must be made in both.
     */
    val protectedVideoBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Has the same 14.dp shield with a null description as the photo badge.
            Icon(Icons.Default.Shield, null, tint = Color.White, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("Protected", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
