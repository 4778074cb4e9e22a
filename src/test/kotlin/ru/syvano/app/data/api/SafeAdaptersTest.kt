/*
 * Checks that Gson with SafeNumberTypeAdapterFactory reads ChatSession leniently. Numbers and
 * strings are accepted in either form. Nulls and unreadable values fall back to 0 or an empty
 * string without stopping the rest of the object from parsing. A null string is written out as "".
 */
package ru.syvano.app.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.syvano.app.data.model.ChatSession

class SafeAdaptersTest {
    private val gson: Gson = GsonBuilder().registerTypeAdapterFactory(SafeNumberTypeAdapterFactory()).create()

    @Test
    fun numbersSentAsStringsAndStringsSentAsNumbers() {
        val s = gson.fromJson("""{"token":12345,"unread":"4","pinMsgTs":"1700000000000","last":{"ts":"99","text":7}}""",
            ChatSession::class.java)
        assertEquals("12345", s.token)
        assertEquals(4, s.unread)
        assertEquals(1700000000000L, s.pinMsgTs)
        assertEquals(99L, s.last!!.ts)
        assertEquals("7", s.last!!.text)
    }

    @Test
    fun nullsAndUnreadableValuesBecomeZeroOrEmptyAndLaterFieldsStillParse() {
        // The fio value is a whole nested object, yet nickname after it still reads as "n", so the
        // adapter skips the entire value. The fractional 1.5 becomes 0 rather than 1.
        val s = gson.fromJson("""{"token":null,"unread":"abc","pinMsgTs":1.5,"fio":{"x":[1]},"nickname":"n","last":{"ts":null,"from":"a"}}""",
            ChatSession::class.java)
        assertEquals("", s.token)
        assertEquals(0, s.unread)
        assertEquals(0L, s.pinMsgTs)
        assertEquals("", s.fio)
        assertEquals("n", s.nickname)
        assertEquals(0L, s.last!!.ts)
        assertEquals("a", s.last!!.from)
        // an Int out of range is not truncated: it reads as 0
        assertEquals(0, gson.fromJson("""{"unread":4294967296}""", ChatSession::class.java).unread)
    }

    @Test
    fun aNullStringIsWrittenAsEmpty() {
        // The expected text is exactly 33 characters, the first three fields and a comma, so
        // fields after phone do not affect the check.
        assertEquals("""{"token":"t","fio":"","phone":"",""", gson.toJson(ChatSession("t")).substring(0, 33))
    }
}
