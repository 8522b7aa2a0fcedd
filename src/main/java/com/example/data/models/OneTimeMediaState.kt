/*
 * Whether a one-time item is unopened or opened and expired; Message keeps this as nullable.
 */
package com.example.data.models

enum class OneTimeMediaState {
    UNOPENED, 
    OPENED_EXPIRED
}
