/*
 * Plays another user, or a second session of an existing token, over its own WebSocket to the stub
 * server. The listener parses each incoming frame into a synchronized list. next waits for the
 * first frame of a given type and removes it, so each frame is consumed once and replies are read
 * in order. Construction blocks until the ready frame arrives, so send can be used right after.
 */
package ru.syvano.app.jobs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** Another user (or a second device of [token]) over a raw socket. */
class Peer(server: StubServer, val token: String) {
    /**
     * Seeds a new user first and then connects as them.
     */
    constructor(server: StubServer, phone: String, nick: String) : this(server, server.addUser(phone, nickname = nick))
    val sid = server.login(token)
    val frames: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
    val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(server.wsUrl + "?sid=" + sid).build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames += JsonParser.parseString(text).asJsonObject }
        })
    init { next("ready") }
    fun send(vararg p: Pair<String, Any>) = ws.send(Gson().toJson(mapOf(*p)))
    fun next(type: String, cond: (JsonObject) -> Boolean = { true }): JsonObject {
        waitUntil { synchronized(frames) { frames.any { it["type"].asString == type && cond(it) } } }
        // The find and the remove happen in one synchronized block, so the listener thread cannot
        // change the list between them.
        return synchronized(frames) { frames.first { it["type"].asString == type && cond(it) }.also { frames.remove(it) } }
    }
    fun rooms() = send("type" to "broadcast-list").let { next("broadcast-active")["list"].asJsonArray.map { it.asJsonObject } }
    /** Starts a room; returns its id. */
    fun start(title: String, type: String = "video") = send("type" to "broadcast-start", "title" to title, "bcastType" to type)
        .let { next("broadcast-started")["id"].asString }
}
