package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.data.api.MilanaApi

class BroadcastViewModel(
    private val api: MilanaApi,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    // ── Церемония: ник и подпись штрихами ──
    fun ceremonyNick(nick: String) {
        // Without a current id the call silently does nothing, with no error shown.
        val id = _ui.value.currentId ?: return
        // The nick is trimmed and capped at 40 chars before the length check, so "  a  " becomes
        // "a" and is rejected.
        val n = nick.trim().take(40)
        if (n.length < 2) {
            _ui.value = _ui.value.copy(error = "Ник короткий или занят")
            return
        }
        _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
        viewModelScope.launch {
            // Any exception from the call becomes false. On success the error keeps whatever is
            // current, which is null unless it was set after launch.
            val ok = withContext(Dispatchers.IO) { runCatching { api.ceremonyNick(id, n); true }.getOrElse { false } }
            _ui.value = _ui.value.copy(
                ceremonyBusy = false,
                error = if (!ok) "Нет подключения к серверу" else _ui.value.error,
            )
        }
    }

    fun ceremonySign(strokesJson: String) {
        val id = _ui.value.currentId ?: return
        // Once a signature has succeeded, further calls do nothing.
        if (_ui.value.iSigned) return
        _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
        viewModelScope.launch {
            // Failure leaves iSigned unchanged, so the user can sign again. Only a successful call
            // sets it to true.
            val ok = withContext(Dispatchers.IO) { runCatching { api.ceremonySign(id, strokesJson); true }.getOrElse { false } }
            _ui.value = _ui.value.copy(
                ceremonyBusy = false,
                iSigned = if (ok) true else _ui.value.iSigned,
                error = if (!ok) "Нет подключения к серверу" else _ui.value.error,
            )
        }
    }

    // ── Ссылки церемонии и дни сертификата; ошибки загрузки молча пропускаются ──
    fun loadCeremonyLinks() {
        viewModelScope.launch {
            try {
                val p = api.pairLinks()
                _ui.value = _ui.value.copy(
                    certUrl = p.certUrl ?: _ui.value.certUrl,
                    ceremonyNick = p.nick ?: _ui.value.ceremonyNick,
                )
            } catch (_: Exception) {
            }
        }
        // This starts its own coroutine, so it runs alongside pairLinks rather than after it.
        loadCertDays()
    }

    fun loadCertDays() {
        viewModelScope.launch {
            try {
                val d = api.certDays()
                // A missing or non-numeric daysLeft, such as "30" sent as a string, shows as 0
                // days.
                _ui.value = _ui.value.copy(certDaysLeft = (d["daysLeft"] as? Number)?.toInt() ?: 0)
            } catch (_: Exception) {
            }
        }
    }

    fun markVideoSavedLocally() {
        // «Я сохранил(а)» — самоотчёт пользователя, файл не проверяется.
        _ui.value = _ui.value.copy(videoSaved = true)
    }

    // ── Заказ сертификата ──
    fun orderCert(fields: Map<String, String>) {
        // While an order is in flight, repeat taps are ignored, so only one request is sent.
        if (_ui.value.certOrderBusy) return
        _ui.value = _ui.value.copy(certOrderBusy = true, error = null)
        viewModelScope.launch {
            try {
                api.certOrder(fields)
                _ui.value = _ui.value.copy(certOrderBusy = false, certOrdered = true)
            } catch (e: Exception) {
                // Причина отказа определяется по тексту ошибки от сервера.
                val code = e.message.orEmpty()
                val msg = when {
                    // Checks run in order and the first match wins, so a message containing both
                    // "expired" and "insufficient" shows the expired text.
                    code.contains("expired") -> "Месяц вышел — заказ закрыт"
                    code.contains("insufficient") -> "Не хватает грехов (нужно 5000)"
                    code.contains("bad-form") -> "Заполни ФИО, телефон и адрес"
                    code.contains("not-paired") -> "Пары нет"
                    else -> "Заказ не ушёл"
                }
                _ui.value = _ui.value.copy(certOrderBusy = false, error = msg)
            }
        }
    }

}
