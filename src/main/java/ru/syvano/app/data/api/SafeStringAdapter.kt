package ru.syvano.app.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Безопасный адаптер для String-полей.
 * Числа читаются как строка, null и прочие значения — как пустая строка,
 * ошибки разбора не пробрасываются.
 */
class SafeStringAdapter : TypeAdapter<String>() {
    /**
     * A null value is written as an empty string, so JSON output never holds null for these
     * fields.
     */
    override fun write(out: JsonWriter, value: String?) { out.value(value ?: "") }
    override fun read(reader: JsonReader): String {
        return try {
            when (reader.peek()) {
                JsonToken.STRING -> reader.nextString() ?: ""
                // Numbers are returned as their text, e.g. 12345 reads as "12345", so numeric ids
                // fit String fields.
                JsonToken.NUMBER -> reader.nextString()   // вернёт строку вида "12345"
                JsonToken.NULL -> { reader.nextNull(); "" }
                else -> { reader.skipValue(); "" }
            }
        } catch (_: Exception) {
            // Tries to step past the bad value so later fields can still be read; a second failure
            // is ignored and "" is returned.
            try { reader.skipValue() } catch (_: Exception) {}
            ""
        }
    }
}
