/*
 * Shows a Material 3 dialog that explains why a permission is needed before the permission is
 * requested. The icon, title and description come from the given PermissionType, followed by a
 * fixed note about device Settings. The caller controls whether the dialog is shown. onDismiss
 * runs on a back press, an outside tap and "Not now", and it also runs right after onGrant when
 * "Continue" is pressed, so the caller should hide the dialog in onDismiss.
 */
package com.example.feature.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.core.theme.LeloPrimary

@Composable
fun PermissionEducationDialog(
    type: PermissionType,
    onGrant: () -> Unit,
    onDismiss: () -> Unit
) {
    // AlertDialog calls onDismissRequest on a back press or a tap outside the dialog, so both
    // count as declining, just like "Not now".
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = type.icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = LeloPrimary
            )
        },
        title = {
            Text(
                text = type.title,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This is the permission-specific explanation from the enum entry, in the subdued
                // onSurfaceVariant colour so the title stays the main emphasis.
                Text(
                    text = type.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The 8 dp gap separates the per-permission text from the general Settings note
                // below it.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "You can change this permission at any time in your device Settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                // Request the permission, then close the dialog.
                onClick = {
                    onGrant()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
            ) {
                // White text keeps the label readable on the LeloPrimary button container.
                Text(text = "Continue", color = Color.White)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Grey text gives the decline action less emphasis than the primary "Continue"
                // button.
                Text(text = "Not now", color = Color.Gray)
            }
        }
    )
}
