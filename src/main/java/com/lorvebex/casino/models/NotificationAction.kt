/*
 * Gson model of one notification action with its action, title and icon strings.
 */
package com.lorvebex.casino.models

import com.google.gson.annotations.Expose

class NotificationAction(
    @Expose val action: String,
    @Expose val title: String,
    @Expose val icon: String
)
