/*
 * Tests five profile-area view models against the stub server. Each gets a new ProfileRepository
 * from the repo getter, over one shared in-memory database and API. setUp creates me and ann and
 * keeps ann's session id, so tests can act as her through server.call while the app stays signed
 * in as me. The view models work asynchronously, so each step waits on their state.
 */
package ru.syvano.app.ui.profile

import androidx.room.Room
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.data.repository.AuthRepository
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.repository.SyncEngine
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.WebRTCManager
import stubs.server.StubServer

/** The profile, user profile, blocked list, privacy and export view models against the in-process server. */
@RunWith(RobolectricTestRunner::class)
class ProfileViewModelsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built with the test instance, so each test gets an empty database, closed in tearDown.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, MilanaDatabase::class.java).build()
    private lateinit var server: StubServer
    private lateinit var prefs: PrefsManager
    private lateinit var api: MilanaApi
    private lateinit var me: String
    private lateinit var ann: String
    private lateinit var annSid: String
    /**
     * A getter, so every use builds a new repository over the same api, prefs and dao.
     */
    private val repo get() = ProfileRepository(api, prefs, db.profileDao())

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        me = server.addUser("+79000000001", nickname = "me")
        ann = server.addUser("+79000000002", nickname = "ann")
        annSid = server.login(ann)
        prefs = PrefsManager(app)
        prefs.clearAll()
        prefs.saveSession(server.login(me), me, "", "client")
        api = TestServer.api(prefs)
    }

    @After
    fun tearDown() {
        db.close()
        server.shutdown()
    }

    @Test
    fun profileUpdateSendsTheAvatarAndShowsSaved() {
        // Generated before the view model exists, so its localDeviceId must read back this value.
        val deviceId = runBlocking { prefs.generateDeviceId() }
        val vm = ProfileViewModel(prefs, repo, AuthRepository(api, prefs), WebSocketClient(prefs, app),
            SyncEngine(db, WebRTCManager(app), Gson(), prefs))
        // Both the profile and the device id load after construction, so the test waits for both.
        waitUntil { vm.state.value.profile != null && vm.state.value.localDeviceId != null }
        assertEquals(deviceId, vm.state.value.localDeviceId)
        assertFalse(vm.state.value.profile!!.hasAvatar)
        vm.updateProfile(ProfileUpdate(bio = "hello"))
        waitUntil { vm.state.value.saved && vm.state.value.profile?.bio == "hello" }
        // A tiny PNG data URL is enough to flip hasAvatar.
        vm.updateAvatar("data:image/png;base64,iVBORw0KGgo=")
        waitUntil { vm.state.value.profile!!.hasAvatar }
        vm.loadDevices()
        waitUntil { vm.state.value.devices.isNotEmpty() }
        vm.logout()
        waitUntil { vm.logoutEvent.value }
        // The logout event fires while isLoggingOut is still true.
        assertTrue(vm.state.value.isLoggingOut)
    }

    @Test
    fun thePairMessageOutlivesTheReloadItStarts() {
        val vm = UserProfileViewModel(repo)
        vm.loadProfile(ann)
        waitUntil { !vm.state.value.isLoading }
        assertEquals("ann", vm.state.value.profile!!.nickname)
        vm.proposePair(ann)
        waitUntil { vm.state.value.pairMsg == "Предложение отправлено" }
        assertFalse(vm.state.value.pairBusy)
        // Ann accepts the proposal as herself, so the reload that follows must show the pair.
        server.call(annSid, "POST", "api/pair/respond", """{"from":"$me","accept":true}""")
        vm.loadProfile(ann)
        waitUntil { vm.state.value.myPairWith == ann && !vm.state.value.isLoading }
        vm.breakPair(ann)
        waitUntil { vm.state.value.myPairWith == null && !vm.state.value.isLoading }
        // The message set by breakPair is still present after the reload it started has finished.
        assertEquals("Пара расторгнута", vm.state.value.pairMsg)
    }

    @Test
    fun aBlockShowsInTheBlockedListAndStopsActionsUntilUnblocked() {
        val vm = UserProfileViewModel(repo)
        // The profile has not been loaded here, so blockUser alone must supply it with isBlocked
        // set.
        vm.blockUser(ann)
        waitUntil { vm.state.value.profile?.isBlocked == true }
        // requestAction refuses while the block stands and opens the dialog instead.
        assertFalse(vm.requestAction(ann, "chat"))
        assertEquals(BlockDialogInfo("mine", "chat"), vm.state.value.blockDialog)

        // the first load has no valid session and fails; the retry that works clears its error
        val sid = runBlocking { prefs.sid.first() }!!
        runBlocking { prefs.saveSession("expired", me, "", "client") }
        val list = BlockedListViewModel(repo)
        waitUntil { list.state.value.error != null }
        runBlocking { prefs.saveSession(sid, me, "", "client") }
        // A manual reload with the restored session must clear the earlier error.
        list.loadBlocked()
        waitUntil { !list.state.value.isLoading }
        assertNull(list.state.value.error)
        assertEquals(listOf(ann), list.state.value.blocked.map { it.token })
        list.unblock(ann)
        waitUntil { list.state.value.blocked.isEmpty() }
        // Checks the server's own list, not only the view model's state.
        assertTrue(runBlocking { api.getBlocked() }.isEmpty())
    }

    @Test
    fun privacyIsSavedAndReadBack() {
        val vm = PrivacySettingsViewModel(repo)
        // The view model loads on construction, so the test waits for that load before editing.
        waitUntil { !vm.state.value.isLoading }
        vm.updateBio("friends")
        vm.updateCity("nobody")
        vm.savePrivacy()
        waitUntil { vm.state.value.saved }
        val again = PrivacySettingsViewModel(repo)
        waitUntil { !again.state.value.isLoading }
        // fio was never changed, so it reads back as "all" while the two edits persist.
        assertEquals(listOf("friends", "nobody", "all"), again.state.value.run { listOf(bio, city, fio) })
    }

    @Test
    fun theExportHoldsEveryMessageItRead() {
        // Ann sends two messages to me before the export starts.
        server.call(annSid, "POST", "api/chat/$me", """{"text":"one"}""")
        server.call(annSid, "POST", "api/chat/$me", """{"text":"two"}""")
        val vm = DataExportViewModel(app, ChatRepository(api, prefs, db.chatDao()))
        vm.exportChatHistory()
        waitUntil { vm.state.value.done }
        val json = JSONObject(vm.state.value.file!!.readText())
        // One chat with two messages, exported in the order they were sent.
        assertEquals(1, json.getInt("sessionCount"))
        val messages = json.getJSONArray("messages")
        assertEquals(listOf("one", "two"), (0 until messages.length()).map { messages.getJSONObject(it).getString("text") })
        assertNull(vm.state.value.error)
    }
}
