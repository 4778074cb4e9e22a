/*
 * Shows the signed-in user's own profile page: a card with avatar, name, nickname, bio and an
 * official badge, then two groups of navigation rows and a logout button. Data comes from
 * ProfileViewModel's state, which is collected as Compose state so that each new value recomposes
 * the screen, and a load is requested each time the screen enters composition. The screen never
 * navigates on its own. Each row hands off to a caller-supplied lambda that defaults to a no-op.
 * Only logout also calls into the view model, before its callback runs.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.components.iOSGroup
import ru.syvano.app.ui.components.iOSLargeTitle
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.glassBrush
import ru.syvano.app.ui.theme.glassShadow
import ru.syvano.app.ui.theme.goldAccent
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow
import ru.syvano.app.ui.theme.goldTextSoft

/**
 * Hilt supplies the view model by default, but a caller can pass its own instance instead. The
 * navigation lambdas all default to doing nothing, so a call site may wire only the ones it needs.
 */
@Composable
fun ProfileScreen(
    onNavigateToFriends: () -> Unit = {},
    onNavigateToViewers: () -> Unit = {},
    onNavigateToBlocked: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToDevices: () -> Unit = {},
    onLogout: () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel()
) {
    // collectAsState is called here without an initial value, so state must be a StateFlow and
    // always has a current value, even before loadProfile has finished.
    val state by viewModel.state.collectAsState()
    // Reloads whenever the screen is shown again, e.g. back from editing the profile.
    LaunchedEffect(Unit) { viewModel.loadProfile() }

    Box(Modifier.fillMaxSize().background(Color.Transparent)) {
        Column(Modifier.fillMaxSize()) {
            // The gear button in the title bar calls the same onNavigateToSettings as the Settings
            // row further down, so there are two entry points to one destination.
            iOSLargeTitle(title = "Профиль", actions = {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .border(1.dp, goldBright.copy(0.2f), RoundedCornerShape(12.dp))
                ) {
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Default.Settings, "Настройки",
                            tint = goldBright, modifier = Modifier.size(20.dp))
                    }
                }
            })

            // The spinner replaces the list only on a first load, with no profile yet. If
            // isLoading is true and a profile is already held, the list stays on screen with the
            // old data. If isLoading is false and profile is still null, for example after a
            // failed load, the list is shown with its empty fallbacks.
            if (state.isLoading && state.profile == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = goldBright)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                ) {
                    // Profile card
                    item {
                        val p = state.profile
                        // The shadow is drawn before the clip so it falls outside the rounded
                        // shape instead of being cut off. The final padding(20.dp) is the card's
                        // inner padding, applied after the glass background and border.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .shadow(16.dp, RoundedCornerShape(20.dp),
                                    spotColor = glassShadow.copy(0.15f))
                                .clip(RoundedCornerShape(20.dp))
                                .background(glassBrush)
                                .border(1.dp, glassBorder, RoundedCornerShape(20.dp))
                                .padding(20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The 88 dp circle with 3 dp of padding on each side leaves 88 - 2
                                // × 3 = 82 dp inside. That matches the avatar size passed below,
                                // so the radial gold glow shows as a thin ring around it.
                                Box(
                                    Modifier
                                        .size(88.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.radialGradient(listOf(
                                                goldBright.copy(0.15f), Color.Transparent
                                            ))
                                        )
                                        .padding(3.dp),
                                ) {
                                    // When no profile is loaded, Avatar receives an empty token,
                                    // hasAvatar false and "?" as the name, while the name text
                                    // below falls back to an empty string.
                                    Avatar(p?.token ?: "", p?.hasAvatar ?: false, p?.fio ?: "?", 82.dp)
                                }
                                Spacer(Modifier.height(14.dp))
                                Text(p?.fio ?: "", color = goldGlow, fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold)
                                // When p is null, p?.nickname is null and isNullOrEmpty returns
                                // true, so the row is hidden. It is shown only for a loaded,
                                // non-empty nickname. Inside the branch p is therefore non-null,
                                // and the template never prints the text "null".
                                if (!p?.nickname.isNullOrEmpty()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text("@${p?.nickname}", color = goldBright, fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium)
                                }
                                // The bio row follows the same null-or-empty rule as the nickname,
                                // and the spacer is added only together with its text, so a
                                // missing bio leaves no gap.
                                if (!p?.bio.isNullOrEmpty()) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(p?.bio ?: "", color = goldTextSoft.copy(0.75f), fontSize = 13.sp)
                                }
                                // Comparing with == true treats a null profile or a null flag as
                                // not official, so the badge appears only for an explicit true.
                                if (p?.official == true) {
                                    Spacer(Modifier.height(8.dp))
                                    Box(
                                        Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(
                                                Brush.linearGradient(listOf(goldBright, goldAccent))
                                            )
                                            .padding(horizontal = 10.dp, vertical = 4.dp)
                                    ) {
                                        Text("ОФИЦИАЛЬНЫЙ", color = goldBgDeep, fontSize = 10.sp,
                                            fontWeight = FontWeight.Black, letterSpacing = 0.8.sp)
                                    }
                                }
                            }
                        }
                    }

                    // Fixed 8 dp spacers, each its own list item, separate the card, the two
                    // groups and the logout button.
                    item { Spacer(Modifier.height(8.dp)) }

                    // Social group
                    item {
                        iOSGroup {
                            iOSCell(
                                icon = Icons.Default.People,
                                title = "Друзья",
                                accent = goldBright,
                                onClick = onNavigateToFriends,
                            )
                            // Dividers between rows are placed explicitly. The last row in each
                            // group passes showDivider = false instead.
                            iOSDivider()
                            iOSCell(
                                icon = Icons.Default.Visibility,
                                title = "Гости профиля",
                                accent = goldBright,
                                onClick = onNavigateToViewers,
                            )
                            iOSDivider()
                            iOSCell(
                                icon = Icons.Default.Block,
                                title = "Чёрный список",
                                accent = goldBright,
                                onClick = onNavigateToBlocked,
                                showDivider = false,
                            )
                        }
                    }

                    item { Spacer(Modifier.height(8.dp)) }

                    // Settings group
                    item {
                        iOSGroup {
                            iOSCell(
                                icon = Icons.Default.Devices,
                                title = "Устройства",
                                accent = goldBright,
                                onClick = onNavigateToDevices,
                            )
                            iOSDivider()
                            iOSCell(
                                icon = Icons.Default.Settings,
                                title = "Настройки",
                                accent = goldBright,
                                onClick = onNavigateToSettings,
                                showDivider = false,
                            )
                        }
                    }

                    item { Spacer(Modifier.height(8.dp)) }

                    // Logout
                    item {
                        // The clip comes before clickable, so the touch ripple stays inside the
                        // rounded shape. The vertical padding comes after it, so the whole padded
                        // area responds to taps. A tap calls viewModel.logout() first and then
                        // onLogout(), one after the other in the same handler.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    Brush.linearGradient(listOf(
                                        Color(0xFF2A1A1A), Color(0xFF1A0A0A)
                                    ))
                                )
                                .border(1.dp, errorRed.copy(0.3f), RoundedCornerShape(14.dp))
                                .clickable { viewModel.logout(); onLogout() }
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label uses the same errorRed as the button's translucent border,
                            // which marks this row apart from the gold navigation rows.
                            Text("Выйти", color = errorRed, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
