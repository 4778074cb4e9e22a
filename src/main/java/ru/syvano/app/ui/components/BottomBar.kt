/*
 * Draws the bottom navigation bar for five main routes and keeps its selection in step with the
 * NavController's current destination. The back stack entry is observed as state, so each
 * navigation recomposes the bar and moves the highlight.
 */
package ru.syvano.app.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import ru.syvano.app.ui.theme.BgCard
import ru.syvano.app.ui.theme.Gold
import ru.syvano.app.ui.theme.GoldPanel
import ru.syvano.app.ui.theme.TextSecondary

/**
 * This list fixes the left-to-right order of the tabs.
 */
private val items = listOf(
    BottomNavItem.Home, BottomNavItem.Chat, BottomNavItem.Search, BottomNavItem.Wallet, BottomNavItem.Profile
)

/** The main pages' tab bar: the current route's item is selected; a tap opens its route single-top. */
@Composable
fun BottomBar(navController: NavController) {
    val current by navController.currentBackStackEntryAsState()
    // Null before any destination is set, in which case no tab matches and none is selected.
    val currentRoute = current?.destination?.route

    NavigationBar(containerColor = BgCard.copy(alpha = 0.92f)) {
        items.forEach { item ->
            val selected = currentRoute == item.route
            NavigationBarItem(
                selected = selected,
                onClick = { navController.navigate(item.route) { launchSingleTop = true } },
                icon = { Icon(if (selected) item.iconSelected else item.icon, contentDescription = item.label) },
                label = { Text(item.label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Gold,
                    selectedTextColor = Gold,
                    indicatorColor = GoldPanel,
                    unselectedIconColor = TextSecondary,
                    unselectedTextColor = TextSecondary
                )
            )
        }
    }
}
