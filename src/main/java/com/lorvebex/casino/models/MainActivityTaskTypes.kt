/*
 * Names the two kinds of background task the main screen can run.
 */
package com.lorvebex.casino.models

enum class MainActivityTaskTypes {
    DOWNLOAD_UPDATE,
    DOWNLOAD_FILE_FROM_WEBVIEW
}
