// Starts the whole app (MilanaApp and MainActivity) under Robolectric against the in-process stand-in
// server and drives it through its Compose semantics, as a user's taps and typing would.
package ru.syvano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppDriver(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()

    /**
     * Locked on the companion, like closeAll, so registering and closing never interleave.
     */
    init { synchronized(AppDriver) { open += this } }

    companion object {
        private val open = ArrayList<AppDriver>()

        /** Ends the test's activities (call it in @After), so their view models stop working on the main thread. */
        /** Ends every activity started and resets what outlives a test: windows left open, paused frames (a test that opened a menu) and the frame they still owe, FileProvider's roots. */
        fun closeAll() = synchronized(this) {
            // runCatching keeps one failing activity from leaving the rest open.
            open.forEach { runCatching { it.controller.pause().stop().destroy() } }; open.clear()
            // a menu left open outlives its activity as a window of its own, and asks for a frame every frame
            val wmg = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
            // toList() copies the list before removing, since removeView changes mViews while it
            // is walked.
            @Suppress("UNCHECKED_CAST") (wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>).toList()
                .forEach { runCatching { wmg.javaClass.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType).invoke(wmg, it, true) } }
            // Otherwise a pause set by an earlier test carries over into the next one.
            org.robolectric.shadows.ShadowChoreographer.setPaused(false)
            // a frame asked for while paused comes only as the clock moves: the closed activity's recomposer waits for it to end,
            // and Compose's main dispatcher, still owing it after Robolectric's reset, gave later app starts no frames
            shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay())
            // FileProvider keeps the first test's cache folder as its root for good; each test has a new one
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }

    /**
     * Depth-first search; returns the first Compose root under the view.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * A node comes before its children, so last{} picks the deepest match.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Every node of the merged tree (what a user sees as one element), the shown dialogs' after the activity's. */
    fun nodes(): List<SemanticsNode> = (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .flatMap { w -> composeRoot(w)
            ?.also { it.measureAndLayoutForTest() } // lazy lists compose their items while they are measured
            ?.semanticsOwner?.rootSemanticsNode?.all() ?: emptyList() }

    /**
     * Text, typed text and content description all count as what a node shows.
     */
    fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Substring match, so "Код" matches a node showing "Код подтверждения".
     */
    fun shows(text: String) = nodes().any { n -> texts(n).any { text in it } }

    /** Waits until [text] shows; on a timeout saves target/screens/failed.png and names what did show. */
    fun waitFor(text: String, timeoutMs: Long = 30_000) = waitFor(text, timeoutMs) { shows(text) }

    /**
     * waitUntil's check throws IllegalStateException; it is turned into a failed assertion that
     * lists what did show.
     */
    private fun waitFor(what: String, timeoutMs: Long, cond: () -> Boolean) = try { waitUntil(timeoutMs, cond) } catch (e: IllegalStateException) {
        screenshot("failed")
        throw AssertionError("\"$what\" not shown; shown: " + nodes().flatMap { texts(it) }, e)
    }

    /** Taps the element that shows [text]. */
    fun click(text: String) {
        // Waits for a clickable match, not just the text, since a label can show before its
        // button.
        waitFor(text, 30_000) { nodes().any { it.config.contains(SemanticsActions.OnClick) && texts(it).any { t -> text in t } } }
        nodes().last { it.config.contains(SemanticsActions.OnClick) && texts(it).any { t -> text in t } }
            .config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Scrolls the screen's list down, as a user's swipe would, until [text] shows. */
    fun scrollTo(text: String) {
        repeat(20) {
            if (shows(text)) return
            // Each step scrolls the last scrollable node by 300 px, at most 20 times (6000 px),
            // before a final wait.
            nodes().last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!(0f, 300f)
            settle()
        }
        waitFor(text)
    }

    /** Types [value] into the text field labelled [label] (the [index]th of those, counting from 0). */
    fun type(label: String, value: String, index: Int = 0) {
        // Waits until the index-th matching field exists, so the lookup below cannot go out of
        // range.
        waitFor(label, 30_000) { nodes().count { it.config.contains(SemanticsActions.SetText) && texts(it).any { t -> label in t } } > index }
        nodes().filter { it.config.contains(SemanticsActions.SetText) && texts(it).any { t -> label in t } }[index]
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** Lets a second of the main looper's time pass, so screen transitions end. */
    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }

    /** Answers the open picker (an activity started for a result) with small picture files the test writes, as a gallery's content uris. */
    fun pickImage(vararg names: String = arrayOf("picked.png")) {
        val uris = names.map { name ->
            val file = File(activity.cacheDir, name)
            // An 8×8 solid-colour PNG, enough to be decoded as a picture.
            file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // getUriForFile throws unless a FileProvider with this authority is declared.
            androidx.core.content.FileProvider.getUriForFile(activity, "ru.syvano.app.fileprovider", file)
        }
        // The first uri is always the data. Further ones are added only as clip data.
        val result = android.content.Intent().setData(uris[0]) // several picks come as clip data, as GetMultipleContents reads them
        if (uris.size > 1) result.clipData = android.content.ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        // Answers the request the activity last started for a result, as the picker would.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, result)
        settle()
    }

    /** What the app shows, drawn into a bitmap. */
    fun drawn(): Bitmap = activity.window.decorView.let { root ->
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Saves what the app shows to target/screens/[name].png. */
    fun screenshot(name: String) {
        // Relative to the working directory of the test run.
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { drawn().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
