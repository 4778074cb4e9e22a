package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.GroupHeader
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSGroup
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright

/** Who sees each profile field; a tap steps the field to the next audience, save sends them all. */
private val audiences = listOf("all" to "Все", "friends" to "Друзья", "nobody" to "Никто")

/**
 * The order in audiences is the tap cycle: all → friends → nobody → all.
 */
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit = {},
    viewModel: PrivacySettingsViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Приватность", onBack)
        // The early return ends the column's content, so while loading only the header and the
        // spinner are shown.
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = goldBright) }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            GroupHeader("Кто видит")
            iOSGroup {
                val fields = listOf(
                    Triple("Имя", state.fio, viewModel::updateFio),
                    Triple("Пол", state.gender, viewModel::updateGender),
                    Triple("Дата рождения", state.birthDate, viewModel::updateBirthDate),
                    Triple("Город", state.city, viewModel::updateCity),
                    Triple("Сайт", state.website, viewModel::updateWebsite),
                    Triple("О себе", state.bio, viewModel::updateBio)
                )
                // at is the position of the current value in audiences. An unknown value gives -1:
                // the cell shows the raw value, and a tap moves to (−1 + 1) % 3 = 0, "all".
                fields.forEachIndexed { i, (title, value, update) ->
                    val at = audiences.indexOfFirst { it.first == value }
                    // The last argument is true for every field but the last, so the final cell is
                    // the one marked as last.
                    iOSCell(Icons.Default.Visibility, title, audiences.getOrNull(at)?.second ?: value, gold, false,
                        onClick = { update(audiences[(at + 1) % audiences.size].first) }, i < fields.lastIndex)
                }
            }
            // The error and the "saved" note can both be shown at once.
            state.error?.let { Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)) }
            if (state.saved) Text("Сохранено", color = gold, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp))
            // Disabled during a save, so a tap cannot send a second save while one is in flight.
            Button(
                onClick = { viewModel.savePrivacy() },
                enabled = !state.isSaving,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bgMain)
            ) {
                if (state.isSaving) CircularProgressIndicator(Modifier.size(20.dp), color = bgMain, strokeWidth = 2.dp)
                else Text("Сохранить", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
