/*
 * Carries an authentication outcome: success flag, message, optional user and token.
 */
package com.example.data.api

data class AuthResult(
    val success: Boolean,
    val message: String,
    val user: AuthUser? = null,
    val token: String? = null
)
