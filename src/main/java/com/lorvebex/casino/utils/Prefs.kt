/*
 * Keeps app state in a private SharedPreferences file through typed properties. Each getter reads
 * the file on access, and each setter writes in the background with apply(). Missing values read
 * as an empty string, as -1 for downloadId, and as false for the permission flag.
 */
package com.lorvebex.casino.utils

import android.content.Context
import android.content.SharedPreferences

internal class Prefs(context: Context) {

    companion object {
        private const val PREFS_NAME = "SyndicateCasinoPrefs"

        /**
         * Incremented as each key below is initialised in declaration order, so UID is "1" and
         * BASE_URL is "6". Reordering or inserting keys changes these names and orphans values
         * already stored.
         */
        private var id = 1

        // Preference keys are sequential numbers
        private val UID = "${id++}"
        private val PUSH_TOKEN = "${id++}"
        private val GAID = "${id++}"
        private val DOWNLOAD_ID = "${id++}"
        private val WRITE_PERM_ASKED = "${id++}"
        private val BASE_URL = "${id++}"
    }

    /**
     * Lazy, so the preferences file is opened on the first property access, not at construction.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The `!!` relies on getString returning the non-null "" default when the key is absent.
     */
    var uid: String
        get() = sharedPreferences.getString(UID, "")!!
        set(value) {
            sharedPreferences.edit().putString(UID, value).apply()
        }

    var gaid: String
        get() = sharedPreferences.getString(GAID, "")!!
        set(value) {
            sharedPreferences.edit().putString(GAID, value).apply()
        }

    var baseUrl: String
        get() = sharedPreferences.getString(BASE_URL, "")!!
        set(value) {
            sharedPreferences.edit().putString(BASE_URL, value).apply()
        }

    var pushToken: String
        get() = sharedPreferences.getString(PUSH_TOKEN, "")!!
        set(value) {
            sharedPreferences.edit().putString(PUSH_TOKEN, value).apply()
        }

    var downloadId: Long
        get() = sharedPreferences.getLong(DOWNLOAD_ID, -1)
        set(value) {
            sharedPreferences.edit().putLong(DOWNLOAD_ID, value).apply()
        }

    var isWritePermissionAsked: Boolean
        get() = sharedPreferences.getBoolean(WRITE_PERM_ASKED, false)
        set(value) {
            sharedPreferences.edit().putBoolean(WRITE_PERM_ASKED, value).apply()
        }

    /**
     * Removes every stored key, including uid and pushToken, so afterwards every getter returns
     * its default.
     */
    fun clear() {
        sharedPreferences.edit().clear().apply()
    }
}
