/*
 * Builds one JSON document from the messages of all chat sessions and writes it to a timestamped
 * file under the app's internal files directory. exportChatHistory runs in viewModelScope and
 * moves the state from exporting to either done, holding the file, or an error message. Sessions
 * and their histories are fetched one after another. A failed fetch gives an empty list, so the
 * export goes on.
 */
package ru.syvano.app.ui.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.syvano.app.data.repository.ChatRepository

@HiltViewModel
class DataExportViewModel @Inject constructor(
    application: Application,
    private val chatRepository: ChatRepository
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ExportState())
    val state: StateFlow<ExportState> = _state

    fun exportChatHistory() {
        viewModelScope.launch {
            // Replacing the whole state clears any file or error left from an earlier export.
            _state.value = ExportState(isExporting = true)
            try {
                // If the session fetch fails, the export still completes, with zero sessions and
                // zero messages.
                val sessions = chatRepository.getSessions().getOrNull() ?: emptyList()
                val allMessages = JSONArray()

                sessions.forEach { session ->
                    val history = chatRepository.getHistory(session.token).getOrNull() ?: emptyList()
                    history.forEach { msg ->
                        allMessages.put(JSONObject().apply {
                            put("from", msg.from)
                            put("to", msg.to)
                            put("text", msg.text)
                            put("ts", msg.ts)
                            put("status", msg.status)
                            put("deleted", msg.deleted)
                            // The replyTo and file keys are written only when the message has
                            // those values. Null fields are left out of the object.
                            msg.replyTo?.let { put("replyTo", it) }
                            msg.file?.let { f ->
                                put("file", JSONObject().apply {
                                    put("name", f.name)
                                    put("url", f.url)
                                    put("type", f.type)
                                    put("size", f.size)
                                })
                            }
                        })
                    }
                }

                val exportJson = JSONObject().apply {
                    put("exportDate", System.currentTimeMillis())
                    put("app", "MILANA Messenger")
                    put("version", "3.0.0")
                    // This is the total across all sessions. For example, two sessions with 3 and
                    // 4 messages give 7.
                    put("messageCount", allMessages.length())
                    put("sessionCount", sessions.size)
                    put("messages", allMessages)
                }

                // Save to app-internal storage
                val exportDir = File(getApplication<Application>().filesDir, "chat_export").also { it.mkdirs() }
                // The millisecond timestamp in the name keeps exports made at different times in
                // separate files.
                val exportFile = File(exportDir, "milana_export_${System.currentTimeMillis()}.json")
                exportFile.writeText(exportJson.toString(2))

                _state.value = ExportState(done = true, file = exportFile)
            } catch (e: Exception) {
                // The fallback text is used when the exception carries no message.
                _state.value = ExportState(error = e.message ?: "Ошибка экспорта")
            }
        }
    }
}
