/*
 * Runs the chat export through DataExportViewModel and, once a finished file is reported, offers
 * to hand it to another app. The view model owns every flag shown here. isExporting disables the
 * button and swaps its label for a spinner, error appears under the button, and done together with
 * a non-null file reveals the result line and the share button. Sharing turns the file into a
 * content URI and opens a system chooser with it.
 */
package ru.syvano.app.ui.profile

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.ui.theme.textSecondary

/** Writes the chat history to a JSON file and shares it through the app's FileProvider. */
@Composable
fun DataExportScreen(
    onBack: () -> Unit = {},
    viewModel: DataExportViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Экспорт данных", onBack)
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text("Копия всей переписки в одном файле JSON. Файл остаётся на устройстве, пока вы им не поделитесь.",
                color = textSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))
            // enabled follows isExporting, so a second export cannot be started while one is
            // running.
            Button(
                onClick = { viewModel.exportChatHistory() },
                enabled = !state.isExporting,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = bgMain)
            ) {
                // The spinner replaces the label inside the same 50 dp button, so the button keeps
                // its size while exporting.
                if (state.isExporting) CircularProgressIndicator(Modifier.size(20.dp), color = bgMain, strokeWidth = 2.dp)
                else Text("Экспортировать переписку", fontWeight = FontWeight.SemiBold)
            }
            // The error stays visible for as long as the view model keeps it in state; this screen
            // never clears it.
            state.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = errorRed, fontSize = 13.sp)
            }
            // Copied into a local val so that the non-null smart cast works both in the if below
            // and inside the click lambda; the delegated state property cannot be smart-cast.
            val file = state.file
            // Both conditions are required: done without a file, or a file without done, shows
            // nothing.
            if (state.done && file != null) {
                Spacer(Modifier.height(16.dp))
                Text("Готово: ${file.name}", color = textPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                // getUriForFile throws IllegalArgumentException unless the authority matches a
                // declared FileProvider and the file lies in one of its configured paths. The
                // read-grant flag lets the receiving app open the URI, and the chooser asks for a
                // target on every share.
                OutlinedButton(
                    onClick = {
                        val uri = FileProvider.getUriForFile(context, "ru.syvano.app.fileprovider", file)
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, "Поделиться"))
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Поделиться файлом", color = gold) }
            }
        }
    }
}
