/*
 * Shows the paid plans as selectable cards, lets the user pick a payment method, and starts plan
 * activation, then reports the result in a dialog or as an error line. All screen state lives in
 * remembered MutableState holders: the chosen tier, the payment method, a processing flag, the
 * success result and the error text. The Activate button hands those holders to activatePlan
 * inside a coroutine, and the screen redraws from whatever activatePlan writes back. The dialog
 * appears whenever a tier and transaction reference pair is set, and dismissing it clears that
 * pair.
 */
package com.example.feature.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.theme.LeloError
import com.example.core.theme.LeloPrimary
import com.example.core.theme.LeloSuccess
import com.example.data.models.SubscriptionTier
import com.example.data.models.UserPreferences
import kotlinx.coroutines.launch

/**
 * The first entry is the initial selection, so reordering this list changes which method is
 * preselected.
 */
private val paymentMethods = listOf("UPI", "Card", "Net banking")

@Composable
fun SubscriptionScreen(
    preferences: UserPreferences,
    onSubscribePlan: (SubscriptionTier) -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // While true, the Activate button is disabled and shows a spinner. This flag is the only guard
    // against starting a second activation.
    val isProcessing = remember { mutableStateOf(false) }
    // A user with no plan starts on MONTHLY_199, otherwise on their current tier. remember has no
    // key, so later changes to preferences don't reset the user's pick.
    val selectedTier = remember {
        mutableStateOf(
            if (preferences.subscriptionTier == SubscriptionTier.NONE) SubscriptionTier.MONTHLY_199 else preferences.subscriptionTier
        )
    }
    val selectedPaymentMethod = remember { mutableStateOf(paymentMethods.first()) }
    // Holds the activated tier with its transaction reference; a non-null value is what shows the
    // success dialog.
    val activationSuccessDialog = remember { mutableStateOf<Pair<SubscriptionTier, String>?>(null) }
    // Null means no error line is shown; a non-null string is rendered above the Activate button.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Plans", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }

        // NONE is a tier value but not a purchasable plan, so it gets no card. The other tiers
        // appear in enum declaration order.
        SubscriptionTier.entries.filter { it != SubscriptionTier.NONE }.forEach { tier ->
            val isSelected = selectedTier.value == tier
            // The whole card is the click target with radio-button semantics; a selected card also
            // gets a 2.dp primary border.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = isSelected,
                        role = Role.RadioButton,
                        onClick = { selectedTier.value = tier }
                    )
                    .testTag("plan_${tier.id}"),
                border = if (isSelected) BorderStroke(2.dp, LeloPrimary) else null
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // onClick is null, so the radio button only displays the selection and
                        // doesn't take a second click apart from the card's selectable.
                        RadioButton(selected = isSelected, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(tier.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Marks the plan the user already has, which can be a different card from
                        // the selected one.
                        if (tier == preferences.subscriptionTier) {
                            Badge(containerColor = LeloSuccess) { Text("Current plan") }
                        }
                    }
                    // Prices are shown in rupees straight from priceInr, with no formatting for
                    // amounts.
                    Text("₹${tier.priceInr}", style = MaterialTheme.typography.headlineSmall, color = LeloPrimary)
                    Text("${tier.validityDays} days", style = MaterialTheme.typography.bodySmall)
                    Text(tier.description, style = MaterialTheme.typography.bodyMedium)
                    tier.highlights.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                }
            }
        }

        Text("Payment method", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            paymentMethods.forEach { method ->
                FilterChip(
                    selected = selectedPaymentMethod.value == method,
                    onClick = { selectedPaymentMethod.value = method },
                    label = { Text(method) }
                )
            }
        }

        // The error line is shown only while errorMessage is set, and it carries a test tag so
        // tests can find failure text.
        errorMessage.value?.let {
            Text(it, color = LeloError, modifier = Modifier.testTag("activation_error"))
        }

        // A click starts a fresh coroutine. Repeat clicks are blocked only through enabled, which
        // depends on activatePlan setting isProcessing.
        Button(
            onClick = {
                scope.launch {
                    // The state holders themselves are passed, not their values, so activatePlan
                    // can write the processing flag, the success pair or the error, and the screen
                    // recomposes from them. serverUrl is read from preferences at click time.
                    activatePlan(
                        serverUrl = preferences.currentServerUrl,
                        onPlanActivated = onSubscribePlan,
                        isProcessing = isProcessing,
                        selectedTier = selectedTier,
                        selectedPaymentMethod = selectedPaymentMethod,
                        activationSuccessDialog = activationSuccessDialog,
                        errorMessage = errorMessage
                    )
                }
            },
            enabled = !isProcessing.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = LeloPrimary)
        ) {
            // The spinner and "Processing..." replace the label only while isProcessing is true.
            if (isProcessing.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Processing...")
            } else {
                Text("Activate plan")
            }
        }
    }

    // The pair is destructured into tier and reference. Both the outside-tap dismiss and OK set it
    // back to null, which removes the dialog.
    activationSuccessDialog.value?.let { (tier, transactionRef) ->
        AlertDialog(
            onDismissRequest = { activationSuccessDialog.value = null },
            title = { Text("Plan activated") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${tier.title} is active for ${tier.validityDays} days.")
                    Text("Transaction: $transactionRef", modifier = Modifier.testTag("transaction_ref"))
                }
            },
            confirmButton = {
                TextButton(onClick = { activationSuccessDialog.value = null }) { Text("OK") }
            }
        )
    }
}
