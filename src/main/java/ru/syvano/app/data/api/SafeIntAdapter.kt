/*
 * A Gson adapter that reads an Int without throwing. Numbers, numeric strings, null and any other
 * token all yield a value, with 0 for anything unusable, so one bad field does not abort the whole
 * parse.
 */
package ru.syvano.app.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class SafeIntAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): Int {
        return try {
            when (reader.peek()) {
                // nextInt throws on 4.2 or 3000000000, and the catch block turns either into 0.
                JsonToken.NUMBER -> reader.nextInt()
                JsonToken.STRING -> {
                    val s = reader.nextString()
                    // "42" gives 42, while "", "4.2" or "abc" gives 0.
                    if (s.isNullOrEmpty()) 0
                    else s.toIntOrNull() ?: 0
                }
                JsonToken.NULL -> {
                    reader.nextNull()
                    0
                }
                else -> {
                    reader.skipValue()
                    0
                }
            }
        } catch (e: Exception) {
            // Skipping the token the failed read left behind lets parsing continue with the next
            // field.
            try {
                reader.skipValue()
            } catch (ignore: Exception) {
            }
            0
        }
    }
}
