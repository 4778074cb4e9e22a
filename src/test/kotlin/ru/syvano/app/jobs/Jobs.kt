// What the job tests share: a signed-in start, the other users played through the server, and taps in
// popups (menus and dialogs live in their own windows, which AppDriver's activity tree doesn't hold).
package ru.syvano.app.jobs

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.AppDriver
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer.call
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** A seeded user: their token and a session the test acts through. */
class TestUser(val server: StubServer, phone: String, nickname: String, fio: String = "") {
    /**
     * token identifies the user; sid is the session that every call below goes through.
     */
    val token = server.addUser(phone, nickname = nickname, fio = fio)
    val sid = server.login(token)
    fun call(method: String, path: String, json: String? = null) = server.call(sid, method, "api/$path", json)
    fun send(to: TestUser, text: String) = call("POST", "chat/${to.token}", """{"text":"$text"}""")
    fun history(with: TestUser) = JsonParser.parseString(call("GET", "chat/${with.token}")).asJsonArray.map { it.asJsonObject }
}

/** Signs [me] in without the UI and starts the app at home. */
fun startAs(me: TestUser): AppDriver {
    val app = RuntimeEnvironment.getApplication() as MilanaApp
    // Clearing first keeps no session from an earlier test.
    runBlocking { app.prefs.clearAll(); app.prefs.saveSession(me.sid, me.token, "", "client") }
    return AppDriver()
}

/**
 * WindowManagerGlobal's mViews holds the root view of every window, popups included. It is copied,
 * so windows opened later don't change the list being read.
 */
private fun roots(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
    @Suppress("UNCHECKED_CAST")
    (c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<View>).toList()
}

/**
 * Depth-first; the first Compose root found in the window is used.
 */
private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
    ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** Every node of every window, popups last. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun AppDriver.allNodes() = roots().mapNotNull(::composeRoot).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }

/** Runs [key]'s action on the last (or [first]) element showing [text] in any window, once one shows within [timeoutMs]. */
internal fun AppDriver.act(text: String, key: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>, first: Boolean = false, timeoutMs: Long = 10_000) {
    // Matches by substring, so "пароль от вайфая" finds the whole message. The last match by
    // default is the popup's item or the newest message.
    val find = { allNodes().filter { it.config.contains(key) && texts(it).any { t -> text in t } }.let { if (first) it.firstOrNull() else it.lastOrNull() } }
    waitUntil(timeoutMs) { find() != null }
    // Searches again, since the tree may have changed while waiting.
    find()!!.config[key].action!!()
    settle()
}

/** Taps the first element showing [text] (a tab over the screen, where the bottom bar has one of that name). */
fun AppDriver.tapFirst(text: String) = act(text, SemanticsActions.OnClick, first = true)
