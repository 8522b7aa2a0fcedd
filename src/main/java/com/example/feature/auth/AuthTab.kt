/*
 * Two choices for the auth tab; a successful password reset selects LOGIN.
 */
package com.example.feature.auth

enum class AuthTab {
    SIGNUP,
    LOGIN
}
