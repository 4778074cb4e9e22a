/*
 * Exercises ChatDao against a fresh in-memory Room database for each test. It covers session
 * ordering and last-message updates, per-conversation message queries that drop hidden rows,
 * REPLACE versus IGNORE inserts, search, whisper marking, and status, reaction and text updates.
 * Messages are built with MessageEntity.fromModel using "me" as owner, so they land under
 * convKey("me", peer) whichever side sent them.
 */
package ru.syvano.app.data.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.data.db.dao.ChatDao
import ru.syvano.app.data.db.entities.MessageEntity
import ru.syvano.app.data.db.entities.SessionEntity
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.ChatSession

@RunWith(RobolectricTestRunner::class)
class ChatDaoTest {
    private lateinit var db: MilanaDatabase
    private lateinit var dao: ChatDao
    /**
     * The conversation between "me" and "ann"; rows with "bob" get a different key and must never
     * appear under it.
     */
    private val key = MessageEntity.convKey("me", "ann")

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MilanaDatabase::class.java)
            .allowMainThreadQueries().build()
        dao = db.chatDao()
    }

    @After
    fun close() = db.close()

    /**
     * By default this builds a visible message from me to ann. Swapping from and to changes
     * direction but keeps the same conversation.
     */
    private fun msg(ts: Long, text: String, from: String = "me", to: String = "ann", whisper: Boolean = false) =
        MessageEntity.fromModel(ChatMessage(from = from, to = to, text = text, ts = ts, whisper = whisper), "me")

    @Test
    fun pinnedSessionsComeFirstThenNewest() = runBlocking {
        dao.upsertSessions(listOf(
            SessionEntity.fromModel(ChatSession("old", last = ChatMessage(ts = 10))),
            SessionEntity.fromModel(ChatSession("pinned", pinned = true, last = ChatMessage(ts = 5))),
            SessionEntity.fromModel(ChatSession("new", last = ChatMessage(ts = 20))),
        ))
        // Pinned rows come first, then newest last message first. "pinned" has the oldest ts (5)
        // yet leads, followed by "new" (20) and "old" (10).
        assertEquals(listOf("pinned", "new", "old"), dao.getSessions().map { it.token })
        assertEquals(true, dao.getSession("pinned")!!.toModel().pinned)

        // Moving old's last message to ts 30 puts it ahead of "new" (20) but still behind the
        // pinned row. The assertions below read back the ts, text, sender and unread count.
        dao.updateSessionLast("old", 30, "hi", "ann", 2)
        val old = dao.getSession("old")!!.toModel()
        assertEquals(listOf("pinned", "old", "new"), dao.getSessions().map { it.token })
        assertEquals(ChatMessage(from = "ann", text = "hi", ts = 30), old.last)
        assertEquals(2, old.unread)
    }

    @Test
    fun messagesOfOneConversationInTimeOrderWithoutHiddenRows() = runBlocking {
        dao.upsertMessages(listOf(
            msg(30, "third", from = "ann", to = "me"),
            msg(10, "first"),
            msg(20, "hidden").copy(isHidden = true),
            MessageEntity.fromModel(ChatMessage(from = "me", to = "bob", text = "other chat", ts = 15), "me"),
        ))
        assertEquals(listOf("first", "third"), dao.getMessages(key).map { it.text })
        assertEquals("third", dao.getLastMessage(key)!!.text)

        // the same session and timestamp is one row: REPLACE overwrites, IGNORE keeps it
        dao.insertMessages(listOf(msg(10, "ignored")))
        dao.upsertMessages(listOf(msg(10, "replaced")))
        assertEquals(listOf("replaced", "third"), dao.getMessages(key).map { it.text })

        // deleteMessage removes one row by conversation and ts. After deleteConversation,
        // getLastMessage returns null for the now empty conversation.
        dao.deleteMessage(key, 30)
        assertEquals(listOf("replaced"), dao.getMessages(key).map { it.text })
        dao.deleteConversation(key)
        assertNull(dao.getLastMessage(key))
    }

    @Test
    fun searchIsCaseInsensitiveAndSkipsHiddenRows() = runBlocking {
        dao.upsertMessages(listOf(msg(1, "Hello there"), msg(2, "say HELLO"), msg(3, "hello hidden").copy(isHidden = true), msg(4, "bye")))
        // Results come newest first (ts 2 before ts 1), and both the hidden ts 3 row and "bye" are
        // left out.
        assertEquals(listOf("say HELLO", "Hello there"), dao.searchMessages(key, "hello").map { it.text })
    }

    @Test
    fun whisperMarksEveryMessageUpToTheTimestamp() = runBlocking {
        dao.upsertMessages(listOf(msg(1, "a"), msg(2, "b"), msg(3, "c")))
        // The bound is inclusive: ts 1 and 2 become whispers, ts 3 does not.
        dao.setWhisper(key, 2)
        assertEquals(listOf(true, true, false), dao.getMessages(key).map { it.toModel().whisper })
        // a whisper shows as a placeholder in the session row, never its text
        val s = SessionEntity.fromModel(ChatSession("ann", last = ChatMessage(text = "secret", ts = 2, whisper = true)))
        assertEquals("Шёпот…", s.lastText)
    }

    @Test
    fun statusIsMatchedByPeerAndTimestamp() = runBlocking {
        dao.upsertMessages(listOf(msg(5, "to ann"), msg(6, "from ann", from = "ann", to = "me"),
            MessageEntity.fromModel(ChatMessage(from = "me", to = "bob", ts = 5), "me")))
        // Only my ts 5 row to ann becomes "read". Ann's ts 6 message and my ts 5 message to bob
        // keep "sent".
        dao.updateStatus(5, "ann", "read")
        assertEquals(listOf("read", "sent"), dao.getMessages(key).map { it.status })
        assertEquals("sent", dao.getMessages(MessageEntity.convKey("me", "bob")).single().status)
    }

    @Test
    fun reactionsAndEditsRoundTrip() = runBlocking {
        dao.upsertMessages(listOf(MessageEntity.fromModel(
            ChatMessage(from = "me", to = "ann", ts = 7, reactions = mapOf("👍" to listOf("me", "ann"))), "me")))
        assertEquals(mapOf("👍" to listOf("me", "ann")), dao.getMessages(key).single().toModel().reactions)
        // updateReactions takes the encoded form directly. "❤:ann" reads back as one entry that
        // replaces the earlier map instead of merging with it.
        dao.updateReactions(key, 7, "❤:ann")
        dao.updateText(key, 7, "edited")
        val m = dao.getMessages(key).single().toModel()
        assertEquals(mapOf("❤" to listOf("ann")), m.reactions)
        assertEquals("edited", m.text)
    }
}
