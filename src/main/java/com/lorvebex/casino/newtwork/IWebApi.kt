/*
 * Retrofit interface in which each call is given its address at call time through @Url. The get
 * call also sends a caller-supplied header map and User-Agent, and trackUrl ignores the response
 * body.
 */
package com.lorvebex.casino.newtwork

import com.lorvebex.casino.models.Version
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Url

interface IWebApi {
    @GET
    fun getVersion(@Url url: String): Call<Version?>?

    @GET
    fun get(@HeaderMap headers: Map<String, String>?, @Header("User-Agent") ua: String?, @Url url: String?): Call<String>?

    // get string
    @GET
    fun getString(@Url url: String?): Call<String>

    // Track Url
    @GET
    fun trackUrl(@Url url: String): Call<Void>
}
