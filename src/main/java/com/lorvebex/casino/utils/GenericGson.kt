/*
 * Reified helpers that parse JSON into T, either as Gson extensions or with a new Gson per call.
 * The TokenType forms keep generic arguments such as List<Foo>. The Type forms use T::class.java,
 * which erases them.
 */
package com.lorvebex.casino.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GenericGson {
    companion object {
        /**
         * The anonymous TypeToken subclass captures the reified T, including its type arguments.
         */
        inline fun <reified T> Gson.fromJsonTokenType(jsonString: String) = fromJson<T>(jsonString, object : TypeToken<T?>() {}.type)
        inline fun <reified T> Gson.fromJsonType(jsonString: String) = fromJson<T>(jsonString, T::class.java)

        inline fun <reified T> fromJsonTokenType(jsonString: String): T {
            val gson = Gson()
            return gson.fromJson(jsonString, object : TypeToken<T?>() {}.type)
        }

        inline fun <reified T> fromJsonType(jsonString: String): T {
            val gson = Gson()
            return gson.fromJson(jsonString, T::class.java)
        }
    }
}
