/*
 * A Gson factory that routes Long, Int and String types to the lenient adapters. For every other
 * type it returns null, so Gson falls back to its own adapters.
 */
package ru.syvano.app.data.api

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class SafeNumberTypeAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        return when {
            // Both the primitive class and the boxed class must match, because Gson sees long and
            // Long? fields as different raw types.
            rawType == Long::class.java ||
            rawType == java.lang.Long::class.java -> SafeLongAdapter() as TypeAdapter<T>

            rawType == Int::class.java ||
            rawType == java.lang.Integer::class.java -> SafeIntAdapter() as TypeAdapter<T>

            rawType == String::class.java -> SafeStringAdapter() as TypeAdapter<T>

            else -> null
        }
    }
}
