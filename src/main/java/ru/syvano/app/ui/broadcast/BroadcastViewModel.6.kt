package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.ws.WebSocketClient

class BroadcastViewModel : ViewModel() {

    private lateinit var api: MilanaApi
    private lateinit var ws: WebSocketClient
    private val _ui = MutableStateFlow(UiState())

    fun giftOfficial(phone: String, months: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // A fresh key per call lets the server recognise a retried request as the same
                // gift, while two taps still send two separate gifts.
                val key = java.util.UUID.randomUUID().toString()
                val r = api.walletGiftOfficial(
                    ru.syvano.app.data.model.GiftOfficialRequest(
                        identifier = phone.trim(), months = months, requestKey = key
                    )
                )
                if (r.ok) {
                    _ui.value = _ui.value.copy(balance = r.balance)
                    loadWalletHistory()
                    onDone(true, "Подарок отправлен")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                // HTTP failures are told apart only by a status code appearing in the exception
                // message, so a message lacking "404" or "400" falls through to the generic text.
                val m = e.message.orEmpty()
                onDone(false, when {
                    m.contains("404") -> "Номер не найден"
                    m.contains("400") -> "Проверь номер и баланс"
                    else -> "Ошибка"
                })
            }
        }
    }

    private fun transferHttpError(e: Exception): String {
        val m = e.message.orEmpty()
        return when {
            m.contains("404") -> "Номер не найден"
            m.contains("400") -> "Проверь номер и сумму"
            else -> "Ошибка"
        }
    }

    /**
     * A null reason shows the generic broadcast error, and an unlisted reason is shown to the user
     * verbatim.
     */
    private fun errorText(reason: String?): String = when (reason) {
        "no-pin"        -> "Сначала задай PIN в настройках профиля"
        "red-bad-pin"   -> "Неверный PIN"
        "red-locked"    -> "PIN заблокирован на 5 минут — только платный вход"
        "red-door"      -> "Красная комната: нужен PIN или 20000 грехов"
        "red-no-funds"  -> "Не хватает грехов (нужно 20000)"
        "already-live"  -> "Трансляция уже идёт"
        "not-found"     -> "Трансляция не найдена"
        else            -> reason ?: "Ошибка трансляции"
    }

    fun toggleRed() {
        val s = _ui.value
        val cid = s.currentId ?: return
        // Only an official host may flip the red state, and the request asks for the opposite of
        // the state captured before launching.
        if (s.hosting && s.isOfficial()) {
            viewModelScope.launch {
                val ok = withContext(Dispatchers.IO) { ensureWsConnected() }
                if (!ok) {
                    _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
                    return@launch
                }
                if (!ws.sendRedToggle(cid, !s.isRed)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            }
            return
        }
        _ui.value = s.copy(error = "Только для официальных аккаунтов")
    }
    fun redPin(pin: String) {
        val cid = _ui.value.currentId ?: return
        // Only the length is checked here, so non-digit input is still sent to the server.
        if (pin.length != 4) {
            _ui.value = _ui.value.copy(redStatus = "PIN — 4 цифры")
            return
        }
        viewModelScope.launch {
            // redBusy is cleared here only on a send failure, so success has to be cleared by
            // whatever handles the server's reply.
            _ui.value = _ui.value.copy(redBusy = true, redStatus = null)
            val ok = withContext(Dispatchers.IO) { ensureWsConnected() }
            if (!ok || !ws.sendRedPin(cid, pin)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу", redBusy = false)
        }
    }
    fun redPay() {
        val cid = _ui.value.currentId ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(redBusy = true, redStatus = null)
            val ok = withContext(Dispatchers.IO) { ensureWsConnected() }
            // Unique request key for this payment
            val key = "red" + System.currentTimeMillis() + (0..999999).random()
            // The wallet is reloaded right after a successful send, possibly before the server has
            // charged the payment.
            if (!ok || !ws.sendRedPay(cid, key)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу", redBusy = false)
            else loadWallet()
        }
    }

}
