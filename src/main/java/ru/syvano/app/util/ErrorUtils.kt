package ru.syvano.app.util

import org.json.JSONObject
import retrofit2.HttpException

// Превращает любую ошибку в понятное человеку сообщение на русском.
// Приоритет: "error" из JSON-ответа сервера → читаемый текст исключения → переведённые системные ошибки.
// Так пользователь видит не "Expected BEGIN_OBJECT but was STRING..." или "java.io.IOException", а по делу.
fun Throwable.userMessage(): String {
    // 1) Ошибка от бэкенда ({error:"..."}) — отдаём как есть
    if (this is HttpException) {
        // string() consumes the body, so it is read only once, here.
        val body = response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            try {
                val msg = JSONObject(body).optString("error")
                if (msg.isNotBlank()) return msg
            } catch (_: Exception) { /* тело не JSON */ }
        }
    }

    // 2) Системные/парсинг-ошибки — переводим по тексту
    val raw = this.message ?: this.toString()
    // Strips package and exception prefixes, e.g. "java.io.IOException: timeout" becomes
    // "timeout".
    val clean = raw.replace("java.lang.", "")
        .replace("java.io.", "")
        .replace("javax.net.", "")
        .replace("com.google.gson.", "")
        .replace("retrofit2.", "")
        .replace("kotlinx.coroutines.", "")
        .replace("JsonSyntaxException: ", "")
        .replace("JsonParseException: ", "")
        .replace("NumberFormatException: ", "")
        .replace("IllegalStateException: ", "")
        .replace("IOException: ", "")
        .trim()

    // Checks run in order and match plain substrings: "connect timed out" gives the timeout text,
    // and a message holding both "connection" and "404" gives the connection text.
    return when {
        clean.contains("timeout", true) || clean.contains("timed out", true) ->
            "Нет соединения с сервером"
        clean.contains("connection", true) || clean.contains("connect", true) ->
            "Ошибка соединения"
        clean.contains("forbidden", true) || clean.contains("403", true) -> "Нет доступа"
        clean.contains("not found", true) || clean.contains("404", true) -> "Не найдено"
        clean.contains("unauthorized", true) || clean.contains("401", true) -> "Требуется вход"
        clean.contains("for input string", true) -> "Неверный формат данных"
        clean.isBlank() -> "Произошла ошибка"
        else -> clean
    }
}
