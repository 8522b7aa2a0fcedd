/*
 * Activates the selected plan through LeloSubscriptionClient and reports the result by writing
 * into MutableState holders that the caller owns.
 */
package com.example.feature.subscription

import androidx.compose.runtime.MutableState
import com.example.data.api.LeloSubscriptionClient
import com.example.data.models.SubscriptionTier

internal suspend fun activatePlan(
    serverUrl: String,
    onPlanActivated: (SubscriptionTier) -> Unit,
    isProcessing: MutableState<Boolean>,
    selectedTier: MutableState<SubscriptionTier>,
    selectedPaymentMethod: MutableState<String>,
    activationSuccessDialog: MutableState<Pair<SubscriptionTier, String>?>,
    errorMessage: MutableState<String?>,
) {
    // The previous error is cleared first, so a retry starts with no old message on screen.
    errorMessage.value = null
    isProcessing.value = true
    val res = LeloSubscriptionClient.activateSubscription(
        serverUrl,
        "u_active",
        selectedTier.value,
        selectedPaymentMethod.value
    )
    // isProcessing is true only while the suspending request is pending.
    isProcessing.value = false

    if (res.success) {
        onPlanActivated(selectedTier.value)
        // If the response has no transactionRef, the reference becomes TXN_ followed by the
        // current time in milliseconds.
        activationSuccessDialog.value = Pair(selectedTier.value, res.transactionRef ?: "TXN_${System.currentTimeMillis()}")
    } else {
        // The backend refused (e.g. payment not confirmed): its error text is shown on the screen.
        errorMessage.value = res.message
    }

}
