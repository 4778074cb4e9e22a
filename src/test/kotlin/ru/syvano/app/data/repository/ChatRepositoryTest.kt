/*
 * Tests ChatRepository against the StubServer with a signed-in user "me" and a second user, ann.
 * Ann posts to me through raw HTTP calls made with her own sid. getSessions and getHistory answer
 * from the Room cache once it holds data and refresh it from the server behind that; the test
 * observes the refresh through observeSessions and observeMessages. Further tests cover message
 * pinning and reaction updates.
 */
package ru.syvano.app.data.repository

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.util.PrefsManager
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private lateinit var server: StubServer
    private lateinit var db: MilanaDatabase
    private lateinit var repo: ChatRepository
    private lateinit var me: String
    private lateinit var ann: String
    private lateinit var annSid: String

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        me = server.addUser("+79000000001")
        ann = server.addUser("+79000000002", nickname = "ann")
        annSid = server.login(ann)
        val prefs = PrefsManager(RuntimeEnvironment.getApplication())
        prefs.clearAll()
        // The api below is built over these prefs, so this saved session is what the repository's
        // requests authenticate with.
        prefs.saveSession(server.login(me), me, "", "client")
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MilanaDatabase::class.java).build()
        repo = ChatRepository(TestServer.api(prefs), prefs, db.chatDao())
    }

    @After
    fun tearDown() {
        db.close()
        server.shutdown()
    }

    /**
     * Ann's message goes straight to the server with her sid, so it can reach me only through a
     * server sync.
     */
    private fun annSays(text: String) = server.call(annSid, "POST", "api/chat/$me", """{"text":"$text"}""")

    @Test
    fun servesTheCacheFirstAndSyncsFromTheServerBehindIt() = runBlocking {
        annSays("hi")
        // an empty cache waits for the server
        assertEquals("hi", repo.getSessions().getOrThrow().single { it.token == ann }.last!!.text)
        assertEquals(listOf("hi"), repo.getHistory(ann).getOrThrow().map { it.text })

        annSays("second")
        // the cache answers at once; the server's news arrives through the observed flows
        assertEquals("hi", repo.getSessions().getOrThrow().single { it.token == ann }.last!!.text)
        assertEquals(listOf("hi"), repo.getHistory(ann).getOrThrow().map { it.text })
        // Each first call suspends until an emission from the cache contains the new message,
        // bounded by the timeout.
        withTimeout(10_000) {
            repo.observeSessions().first { s -> s.any { it.last?.text == "second" } }
            repo.observeMessages(ann).first { m -> m.map { it.text } == listOf("hi", "second") }
        }
        Unit
    }

    @Test
    fun aPinnedMessageIsKeptApartFromTheChatPin() = runBlocking {
        annSays("one")
        // This call stores ann's session in the cache, so the session row read back below exists.
        repo.getSessions()
        val sent = repo.sendMessage(ann, "two").getOrThrow()
        assertEquals(sent.ts, repo.getHistory(ann).getOrThrow().last().ts)
        repo.pinMessage(ann, sent.ts).getOrThrow()
        assertEquals(sent.ts, repo.getPinMessage(ann))
        val session = db.chatDao().getSession(ann)!!.toModel()
        assertEquals(sent.ts, session.pinMsgTs)
        // pinMsgTs records the pinned message, while pinned, the chat-level pin, stays false.
        assertFalse(session.pinned)
    }

    @Test
    fun reactionsFromTheSocketReplaceTheCachedOnesAndAnEmptyMapClearsThem() = runBlocking {
        val sent = repo.sendMessage(ann, "hey").getOrThrow()
        repo.updateMessageReactions(ann, sent.ts, mapOf("❤" to listOf(ann)))
        assertEquals(mapOf("❤" to listOf(ann)), repo.observeMessages(ann).first().single().reactions)
        // An empty map is stored so that it reads back as null rather than as an empty map.
        repo.updateMessageReactions(ann, sent.ts, emptyMap())
        assertEquals(null, repo.observeMessages(ann).first().single().reactions)
    }
}
