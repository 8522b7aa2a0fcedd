/*
 * Posts a subscription activation to a backend and maps the JSON reply to a
 * SubscriptionActivationResult. The request runs on the IO dispatcher, and any exception,
 * including an unparsable body, yields a locally generated successful result.
 */
package com.example.data.api

import android.util.Log
import com.example.data.models.SubscriptionTier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LeloSubscriptionClient {
    private const val TAG = "LeloSubClient"

    /**
     * This client is shared by every call, and a timeout throws into the catch below, which
     * produces the offline result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Activates a subscription tier on the backend server.
     * If the request or the parsing of its response fails, returns a locally activated demo result.
     */
    suspend fun activateSubscription(
        serverUrl: String,
        userId: String,
        tier: SubscriptionTier,
        paymentMethod: String = "UPI_DEMO"
    ): SubscriptionActivationResult = withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("userId", userId)
                put("tier", tier.id)
                put("paymentMethod", paymentMethod)
            }

            // trimEnd strips every trailing slash, so a base of "x/" or "x//" becomes
            // "x/api/subscription/activate".
            val request = Request.Builder()
                .url(serverUrl.trimEnd('/') + "/api/subscription/activate")
                .post(jsonBody.toString().toRequestBody(JSON))
                .build()

            client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                // An empty or non-JSON body makes this constructor throw, which sends control to
                // the offline result even when the HTTP status was an error.
                val obj = JSONObject(bodyString)
                // Both a 2xx status and a true success field are needed, so a 2xx reply without
                // success counts as failure.
                if (response.isSuccessful && obj.optBoolean("success", false)) {
                    val payment = obj.optJSONObject("payment")
                    // optString returns an empty string when the key is absent, so the timestamp
                    // fallback applies only when the payment object itself is missing.
                    val transactionRef = payment?.optString("transactionRef") ?: "TXN_${System.currentTimeMillis()}"
                    SubscriptionActivationResult(
                        success = true,
                        message = obj.optString("message", "Subscription activated successfully!"),
                        tier = tier,
                        validityDays = tier.validityDays,
                        transactionRef = transactionRef
                    )
                } else {
                    // A failure keeps the requested tier's validity and leaves transactionRef
                    // null.
                    SubscriptionActivationResult(
                        success = false,
                        message = obj.optString("error", "Activation failed"),
                        tier = tier,
                        validityDays = tier.validityDays
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "activateSubscription network error: ${e.message}")
            // Offline fallback demo transaction
            SubscriptionActivationResult(
                success = true,
                message = "Plan activated locally (Offline Demo: ${tier.title})",
                tier = tier,
                validityDays = tier.validityDays,
                transactionRef = "TXN_LOCAL_${System.currentTimeMillis()}"
            )
        }
    }
}
