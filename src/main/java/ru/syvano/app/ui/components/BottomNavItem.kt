/*
 * Defines the fixed set of bottom navigation destinations as a sealed class with five singleton
 * objects. Each object pairs a route string, a Russian label and two icons: an outlined one passed
 * as icon and a filled or alternate one passed as iconSelected. Because the class is sealed, a
 * when over BottomNavItem can cover every case without an else branch.
 */
package ru.syvano.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat as ChatFilled
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet as AccountBalanceWalletFilled
import androidx.compose.material.icons.filled.Home as HomeFilled
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Search as SearchFilled
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All four fields are set through the constructor and are read-only, so each destination's route,
 * label and icons are fixed.
 */
sealed class BottomNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val iconSelected: ImageVector,
) {
    object Home    : BottomNavItem("home",         "Главная",   Icons.Outlined.Home,                    Icons.Filled.HomeFilled)
    object Chat    : BottomNavItem("chat_list",    "Чаты",      Icons.AutoMirrored.Outlined.Chat,       Icons.AutoMirrored.Filled.ChatFilled)
    /**
     * The route for Search is "friends", not "search". Any code that looks up this destination by
     * route must use that string.
     */
    object Search  : BottomNavItem("friends",      "Поиск",     Icons.Outlined.Search,                  Icons.Filled.SearchFilled)
    object Wallet  : BottomNavItem("wallet",       "Кошелёк",   Icons.Outlined.AccountBalanceWallet,    Icons.Filled.AccountBalanceWalletFilled)
    object Profile : BottomNavItem("profile",      "Профиль",   Icons.Outlined.Person,                  Icons.Filled.PersonOutline)
}
