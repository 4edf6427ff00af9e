/*
 * Builds and rewrites URL query strings with tracking and app parameters read from Prefs.
 * correctUrlParams picks the path: the exact base URL gets every parameter through addBaseParams.
 * A URL that has a trackCode only gets the app_ parameters it lacks. correctTrackCode swaps the
 * trackCode prefix inside a nested target URL, using replaceUriParameter to rebuild each query
 * level.
 */
package com.lorvebex.casino.utils

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri

object GeneralUtils {
    private const val firstSymbols = "crm_"
    private const val targetParam = "target"
    private const val trackCodeParam = "trackCode"

    fun correctTrackCode(url: String, newTrackCodeBase: String):String {
        try {
            val urlUri = url.toUri()
            val target = urlUri.getQueryParameter(targetParam)
            if (target.isNullOrEmpty()) return url
            val targetUri = target.toUri()
            val trackCode = targetUri.getQueryParameter(trackCodeParam)
            if (trackCode.isNullOrEmpty()) return url
            // Removes the first occurrence of crm_ anywhere in the code, ignoring case, not only
            // at the start.
            val corrected = trackCode.replaceFirst(firstSymbols, "", true)
            val newTrackCode = newTrackCodeBase + corrected
            val newTargetUri = replaceUriParameter(targetUri, trackCodeParam, newTrackCode)
            val newUrlUri = replaceUriParameter(urlUri, targetParam, newTargetUri.toString())
            return newUrlUri.toString()
        }
        catch (ignore: Throwable) {}
        return url
    }

    /**
     * Rebuilds the query in the order of queryParameterNames. Each name is kept once with its
     * first value, so repeated names collapse. A key that is absent is not added.
     */
    fun replaceUriParameter(uri: Uri, key: String, newValue: String): Uri {
        val params: Set<String> = uri.queryParameterNames
        val newUri = uri.buildUpon().clearQuery()
        for (param in params) {
            newUri.appendQueryParameter(
                param,
                if (param == key) newValue else uri.getQueryParameter(param)
            )
        }
        return newUri.build()
    }

    /**
     * Appends unconditionally, so any parameter with the same name already in baseUrl ends up
     * duplicated, not replaced.
     */
    fun addBaseParams(context: Context, baseUrl: String): String {
        val prefs = Prefs(context)
        val uri = Uri.parse(baseUrl)?.buildUpon()
        if (uri != null) {
            uri.appendQueryParameter(trackCodeParam, "crm_Synd_apk")
            uri.appendQueryParameter("app_token", prefs.pushToken)
            uri.appendQueryParameter("app_gaid", prefs.gaid)
            uri.appendQueryParameter("app_uuid", prefs.uid)
            uri.appendQueryParameter("app_name", "syndicatecasino.")
            return uri.toString()
        }
        return baseUrl
    }


    /**
     * Only a string equal to baseUrl gets the fixed trackCode. Other URLs keep their own trackCode
     * and are left alone if they lack one or are not hierarchical.
     */
    fun correctUrlParams(context: Context, url: String, baseUrl: String): String {
        // add base parameters
        val prefs = Prefs(context)
        if (url == baseUrl)
            return addBaseParams(context, url)
        // This is a plain substring test, so trackCode= inside a nested value also counts.
        if (url.contains("trackCode=")) {
            val uri = url.toUri()
            if (uri.isHierarchical) {
                var isUrlModified = false
                val modifiedUrl = uri.buildUpon()
                // app_token
                val appToken = uri.getQueryParameter("app_token")
                // A parameter that is present but empty is also treated as missing and appended
                // again.
                if (appToken.isNullOrEmpty()) {
                    isUrlModified = true
                    modifiedUrl.appendQueryParameter("app_token", prefs.pushToken)
                }
                // app_gaid
                val appGaid = uri.getQueryParameter("app_gaid")
                if (appGaid.isNullOrEmpty()) {
                    isUrlModified = true
                    modifiedUrl.appendQueryParameter("app_gaid", prefs.gaid)
                }
                // app_uuid
                val appUuid = uri.getQueryParameter("app_uuid")
                if (appUuid.isNullOrEmpty()) {
                    isUrlModified = true
                    modifiedUrl.appendQueryParameter("app_uuid", prefs.uid)
                }
                // app_name
                val appName = uri.getQueryParameter("app_name")
                if (appName.isNullOrEmpty()) {
                    isUrlModified = true
                    modifiedUrl.appendQueryParameter("app_name", "syndicatecasino.")
                }
                // When nothing was missing, the original string is returned, so its exact encoding
                // is preserved.
                return if (isUrlModified) {
                    modifiedUrl.build().toString()
                } else {
                    url
                }
            }
        }
        return url
    }
}
