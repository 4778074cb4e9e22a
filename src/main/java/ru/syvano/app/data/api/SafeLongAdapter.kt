/*
 * A Gson adapter that reads a Long leniently. Numeric tokens and numeric strings parse; null,
 * empty or bad strings, and objects or arrays become 0L, so one malformed field does not fail the
 * whole response.
 */
package ru.syvano.app.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class SafeLongAdapter : TypeAdapter<Long>() {
    override fun write(out: JsonWriter, value: Long?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): Long {
        return try {
            when (reader.peek()) {
                // A fractional number such as 1.5 makes nextLong throw, which ends in the catch
                // block with 0L.
                JsonToken.NUMBER -> reader.nextLong()
                JsonToken.STRING -> {
                    val s = reader.nextString()
                    // "9999999999" fits in a Long and parses, whereas "12a" gives 0L.
                    if (s.isNullOrEmpty()) 0L
                    else s.toLongOrNull() ?: 0L
                }
                JsonToken.NULL -> {
                    reader.nextNull()
                    0L
                }
                else -> {
                    reader.skipValue()
                    0L
                }
            }
        } catch (e: Exception) {
            // Skipping after a failure moves the reader past the bad token so the following fields
            // still parse.
            try {
                reader.skipValue()
            } catch (ignore: Exception) {
            }
            0L
        }
    }
}
