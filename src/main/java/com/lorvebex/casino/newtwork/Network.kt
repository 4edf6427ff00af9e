package com.lorvebex.casino.newtwork

import com.lorvebex.casino.models.Version
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Blocking calls over [IWebApi]; run them off the main thread. Failures come back as null.
 */
object Network {

    private val api: IWebApi = Retrofit.Builder()
        .baseUrl("https://tracker.example/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(IWebApi::class.java)

    /**
     * The tracker answers with the base URL as its body; null when the request fails or the body is empty.
     */
    fun getBaseUrl(url: String): String? = try {
        api.getString(url).execute().body()?.takeIf { it.isNotEmpty() }
    } catch (e: Throwable) {
        null
    }

    fun getVersion(url: String): Version? = try {
        api.getVersion(url)?.execute()?.body()
    } catch (e: Throwable) {
        null
    }

    /**
     * Keeps its failures to itself: callers launch it without a handler.
     */
    fun trackUrl(url: String) {
        try {
            api.trackUrl(url).execute()
        } catch (ignore: Throwable) {}
    }
}
