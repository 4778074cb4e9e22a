/*
 * Renders BottomBar in a Scaffold over a NavHost of five text-only routes, inside a Robolectric
 * activity. It reads and clicks the bar through the Compose semantics tree directly. composeRoot
 * finds the ViewRootForTest under the window's decor view, and all() flattens the tree so items
 * can be looked up by label. The main looper is idled after each change, so recomposition and
 * navigation settle before state is read.
 */
package ru.syvano.app.ui.components

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BottomBarTest {
    /**
     * Runs any main-looper tasks still pending when a test ends.
     */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches depth first and returns the first ViewRootForTest, or null if there is none, in
     * which case the !! below fails the test.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * Includes the node itself, then each subtree in child order.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun selectsTheCurrentRouteAndOpensTheTappedOneSingleTop() {
        // Assigned during the first composition, so it is usable only after the looper has been
        // idled.
        lateinit var nav: NavHostController
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent {
                nav = rememberNavController()
                Scaffold(bottomBar = { BottomBar(nav) }) {
                    NavHost(nav, "home") {
                        // Each destination shows its own route name, which never equals a bar
                        // label, so item() finds one node per label.
                        listOf("home", "chat_list", "friends", "wallet", "profile").forEach { r -> composable(r) { Text(r) } }
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            val root = composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode
            // single fails the test if a label is missing or appears twice.
            fun item(label: String) = root.all().single { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == label }
            fun selected() = listOf("Главная", "Чаты", "Поиск", "Кошелёк", "Профиль")
                .filter { item(it).config.getOrNull(SemanticsProperties.Selected) == true }
            assertEquals(listOf("Главная"), selected())

            // The second click lands on the current route. With singleTop, no second profile entry
            // is pushed, so home stays the previous entry.
            repeat(2) {
                item("Профиль").config[SemanticsActions.OnClick].action!!()
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals("profile", nav.currentDestination?.route)
            assertEquals("home", nav.previousBackStackEntry?.destination?.route)
            assertEquals(listOf("Профиль"), selected())
        }
    }
}
