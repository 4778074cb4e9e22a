/*
 * Tests the chat's extras end to end: albums, voice messages, pair proposals answered in the chat,
 * a block, time capsules and shared notes. It also tests the friends screen's pair requests and
 * its matching of phone contacts. Mic makes the shadow recorder write 2048 bytes when recording
 * starts, so a voice message has content to upload. PhoneBook answers contact queries with the
 * BOOK rows. Users are TestUser objects on one shared server: startAs opens the app as one of
 * them, and the others act through REST calls. Helpers reach into the semantics tree for buttons
 * that have no label.
 */
package ru.syvano.app.jobs

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsNode
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import java.util.Calendar
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import ru.syvano.app.AppDriver
import ru.syvano.app.TestServer
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The chat's extras end to end (album, voice, pair answers, block) and the friends screen's pair requests and contacts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChatExtrasJobsTest.Mic::class])
class ChatExtrasJobsTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /** The microphone: Robolectric's recorder writes no file, this one writes a little sound when recording starts. */
    @Implements(MediaRecorder::class)
    class Mic : ShadowMediaRecorder() {
        /**
         * Calls super.start first, then writes 2048 bytes to the output path, byte i being i cut
         * to a byte. The upload check later expects exactly this size.
         */
        @Implementation override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(2048) { it.toByte() }) }
    }

    /** The phone's address book: name and number rows, as ContactsReader asks for them (id, name, number). */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores selection and order and returns every BOOK row under the requested projection.
         * Ids start at 1, and the projection is expected to list id, name and number in that
         * order.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { BOOK.forEachIndexed { i, (name, number) -> addRow(arrayOf(i + 1L, name, number)) } }
        /**
         * Write operations change nothing: the provider is read-only.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Drivers are closed, then the main looper is idled, so nothing from this test runs into the
     * next.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * GETs a path as this user and parses the reply as JSON.
     */
    private fun TestUser.json(path: String) = JsonParser.parseString(call("GET", path))

    /** Opens the chat with [peer] (who has written) from the chat list. */
    private fun AppDriver.openChat(peer: String) { tapFirst("Чаты"); click(peer); waitFor("Сообщение") }

    /** Taps the element under the row showing [row] that [which] picks (a row's own buttons). */
    private fun AppDriver.tapIn(row: String, which: (SemanticsNode) -> Boolean) {
        // Waits for the row to show before searching the tree.
        waitFor(row)
        // Takes the last clickable node whose texts contain the row's text, then the first
        // clickable child that the picker accepts, and runs its click action.
        nodes().last { it.config.contains(OnClick) && texts(it).any { t -> row in t } }.children.first { it.config.contains(OnClick) && which(it) }
            .config[OnClick].action!!()
        settle()
    }

    @Test
    fun anAlbumAndAVoiceMessageGoThroughTheChat() {
        val me = TestUser(server, "79007000001", "mila")
        val olga = TestUser(server, "79007000002", "olgaX")
        // The other user writes first, so the chat already exists in the chat list.
        olga.send(me, "привет от ольги")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media file reports 3000 ms, which the player shows as "/ 3 с".
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        with(startAs(me)) {
            openChat("olgaX")
            // two photos with a caption: two messages on the server, one album side by side in the chat
            click("Файл")
            pickImage("a1.png", "a2.png")
            waitFor("a2.png")
            // The message field has an empty label; the caption typed here goes with the picked
            // photos.
            type("", "наше лето")
            click("Отправить")
            // Two photos give two file messages on the server. The caption sits on the first one,
            // and the second one's text is empty.
            waitUntil { olga.history(me).count { it["file"]?.isJsonObject == true } == 2 }
            val photos = olga.history(me).filter { it["file"]?.isJsonObject == true }
            assertEquals(listOf("наше лето", ""), photos.map { it["text"].asString })
            assertTrue(photos.all { it["file"].asJsonObject["type"].asString == "image/png" })
            // Each uploaded file's bytes equal the copy kept in the activity's cache under the
            // same name.
            photos.map { it["file"].asJsonObject }.forEach { assertArrayEquals(File(activity.cacheDir, it["name"].asString).readBytes(), URL(it["url"].asString).readBytes()) }
            waitFor("наше лето")
            // Both images share one top edge, so they are laid out side by side as one album.
            val tops = nodes().filter { n -> texts(n).any { it == "a1.png" || it == "a2.png" } }.map { it.boundsInRoot.top }
            assertEquals(1, tops.distinct().size)

            // a voice message: record, send, play (its place and length replace its name) and pause
            click("Голосовое")
            // Records for just over one second, so the rounded-up length in the file name is 2 or
            // 3 seconds.
            Thread.sleep(1100)
            click("Отправить голосовое")
            waitUntil { olga.history(me).any { it["file"]?.isJsonObject == true && it["file"].asJsonObject["type"].asString.startsWith("audio/") } }
            val voice = olga.history(me).last()["file"].asJsonObject
            val name = voice["name"].asString
            assertTrue(name, name.matches(Regex("voice_[23]s\\.m4a"))) // its length, rounded up
            // 2048 bytes is exactly what Mic wrote when recording started.
            assertEquals(2048, URL(voice["url"].asString).readBytes().size)
            // The play button is the row's clickable child with no text. Once playing, the row
            // shows position and length in place of the name.
            tapIn(name) { texts(it).isEmpty() }
            waitFor("/ 3 с")
            // The same button pauses. After four settles the display must still read "/ 3 с".
            tapIn("/ 3 с") { texts(it).isEmpty() } // pause: it stays where it was
            repeat(4) { settle() }
            assertTrue(shows("/ 3 с"))
        }
    }

    @Test
    fun aPairProposalIsDeclinedThenAcceptedInTheChatThenTheBlockStopsSending() {
        val me = TestUser(server, "79007000011", "kira")
        val petr = TestUser(server, "79007000012", "petrX")
        petr.send(me, "привет от петра")
        with(startAs(me)) {
            openChat("petrX")
            // Each proposal is made over REST while the chat is open, and the chat shows it as a
            // banner.
            petr.call("POST", "pair/propose", """{"to":"${me.token}"}""")
            waitFor("Предлагает вам пару")
            click("Отклонить")
            waitUntil { !shows("Предлагает вам пару") }
            // Declining leaves no pending requests.
            assertEquals(0, me.json("pair/requests").asJsonArray.size())

            petr.call("POST", "pair/propose", """{"to":"${me.token}"}""")
            click("Принять")
            waitUntil { !shows("Предлагает вам пару") }
            // Accepting makes the proposer the user's pair.
            assertEquals(petr.token, me.json("pair/me").asJsonObject["with"].asString)

            // he blocks me: what I send is refused and the block dialog says why
            petr.call("POST", "blocked/${me.token}", "{}")
            type("", "ты тут?")
            click("Отправить")
            waitFor("Собеседник вас заблокировал")
            click("Понятно")
            assertTrue(petr.history(me).none { it["text"].asString == "ты тут?" })
        }
    }

    @Test
    fun pairRequestsAreDeclinedAndAcceptedAndPhoneContactsAreMatchedAddedAndInvited() {
        val me = TestUser(server, "79007000021", "zoya")
        val anna = TestUser(server, "79007000022", "annaR")
        val vera = TestUser(server, "79007000023", "veraR")
        // Two users propose, so the requests tab reads "Запросы 2".
        listOf(anna, vera).forEach { it.call("POST", "pair/propose", """{"to":"${me.token}"}""") }
        // Registers PhoneBook under the contacts authority, so the app's contact queries read
        // BOOK.
        Robolectric.buildContentProvider(PhoneBook::class.java).create("com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        with(startAs(me)) {
            click("Поиск")
            tapFirst("Запросы 2")
            // Declining removes that row; accepting the other leaves "Нет запросов", and the
            // accepted user becomes the pair.
            tapIn("veraR") { texts(it).contains("Отклонить") }
            waitUntil { !shows("veraR") }
            tapIn("annaR") { texts(it).contains("Принять") }
            waitFor("Нет запросов")
            assertEquals(anna.token, me.json("pair/me").asJsonObject["with"].asString)
            assertEquals(0, me.json("pair/requests").asJsonArray.size())

            tapFirst("Контакты")
            // The contact whose number matches a registered user's phone is shown with that user's
            // nickname.
            waitFor("@annaR")
            // The three-digit number in BOOK gives no contact row.
            assertFalse(shows("Такси")) // a short service number is no contact
            // Adding the matched contact makes them a friend on the server.
            tapIn("@annaR") { texts(it).contains("Добавить") }
            waitFor("В друзьях")
            assertTrue(me.json("friends").asJsonArray.any { (it as JsonObject)["token"].asString == anna.token })
            tapIn("Дядя Ваня") { texts(it).contains("Пригласить") }
            // Inviting a contact who is not a user asks first, showing the number the SMS will go
            // to, as written in BOOK.
            waitFor("Придёт SMS на номер 8 (900) 700-99-98.")
            click("Пригласить")
            waitFor("Приглашён")
            tapIn("Тётя Маша") { texts(it).contains("Пригласить") }
            // One invite left the counter at 4; after the second invite the server reports 3.
            waitFor("Осталось приглашений: 4")
            click("Пригласить")
            waitUntil { nodes().count { n -> texts(n).any { it == "Приглашён" } } == 2 }
            assertEquals(3, server.invitesLeft(me.token))
        }
    }

    /** Picks [item] in the chat header's menu (the button right of the call button). */
    private fun AppDriver.chatMenu(item: String) {
        ShadowChoreographer.setPaused(true) // frames follow the looper's clock: an open popup asks for one each frame
        // Finds the call button's bounds, in root coordinates, to locate the menu button next to
        // it.
        val call = nodes().first { "Позвонить" in texts(it) }.boundsInRoot
        // The menu button is the first clickable node starting at or right of the call button's
        // right edge and above its bottom.
        nodes().first { it.config.contains(OnClick) && it.boundsInRoot.run { left >= call.right && top < call.bottom } }.config[OnClick].action!!()
        settle()
        tapFirst(item)
    }

    /**
     * Fills the last text field on screen, which is the dialog's because it composes after the
     * chat's. Then settles.
     */
    private fun AppDriver.typeInDialog(v: String) { nodes().last { it.config.contains(SetText) }.config[SetText].action!!(AnnotatedString(v)); settle() }

    @Test
    fun aCapsuleIsSealedUntilItsTimeThenOpensAndANoteIsSharedBothWays() {
        val me = TestUser(server, "79007000031", "lada")
        val ivan = TestUser(server, "79007000032", "ivanX")
        ivan.send(me, "привет от ивана")
        with(startAs(me)) {
            openChat("ivanX")
            chatMenu("Капсула")
            typeInDialog("откроешь завтра")
            // Sealing with no date chosen is refused as a time that has already passed.
            click("Запечатать") // no date
            waitFor("Срок уже прошёл")
            chatMenu("Капсула")
            typeInDialog("откроешь завтра")
            click("Выбрать дату и время")
            // Picks the same date one day ahead, at 12:00, through the two platform pickers that
            // "Выбрать дату и время" opens in turn.
            val at = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH]); getButton(BUTTON_POSITIVE).performClick(); settle() }
            (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(12, 0); getButton(BUTTON_POSITIVE).performClick(); settle() }
            click("Запечатать")
            waitUntil { ivan.history(me).any { it["text"].asString == "откроешь завтра" } }
            // The sealed message is on the server, flagged sealed, with an opening time still in
            // the future.
            assertTrue(ivan.history(me).last().let { it["sealed"].asBoolean && it["sealedUntil"].asLong > System.currentTimeMillis() })
            waitFor("🔒 Капсула откроется")

            // his capsule opens in six seconds
            ivan.call("POST", "chat/${me.token}", """{"text":"уже открыта","sealedUntil":${System.currentTimeMillis() + 6000}}""")
            // The other user's capsule, opening six seconds from now, shows locked beside the
            // user's own, and its text stays hidden.
            waitUntil { nodes().count { n -> texts(n).any { "🔒" in it } } == 2 }
            assertFalse(shows("уже открыта"))
            // Waits until the six seconds pass and the opened text shows.
            waitFor("уже открыта")

            chatMenu("Заметка")
            typeInDialog("купить хлеб")
            click("Сохранить")
            // A saved note is stored on the server for this chat. A note the other user posts
            // shows in the chat with his nickname.
            waitUntil { me.json("chat/${ivan.token}/note").asJsonObject["text"].asString == "купить хлеб" }
            ivan.call("POST", "chat/${me.token}/note", """{"text":"и молоко"}""")
            waitFor("📝 и молоко (ivanX)")
        }
    }
}

/**
 * Contact rows as name and number. The first number matches a registered user, the three-digit one
 * is filtered out, and the other two are the invite targets.
 */
private val BOOK = listOf("Анна Р" to "+7 900 700-00-22", "Дядя Ваня" to "8 (900) 700-99-98", "Такси" to "112", "Тётя Маша" to "89007009997")
