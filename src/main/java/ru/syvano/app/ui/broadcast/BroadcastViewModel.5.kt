package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.BuyOfficialRequest
import ru.syvano.app.data.model.TopupRequest
import ru.syvano.app.data.model.TransferRequest
import ru.syvano.app.data.model.WithdrawRequest
import ru.syvano.app.data.repository.ProfileRepository

/**
 * Every action reports its outcome through onDone, called exactly once, inside viewModelScope.
 */
class BroadcastViewModel(
    private val api: MilanaApi,
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

	fun topupRequest(contact: String, amount: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // Contact is trimmed so that stray spaces from input are not sent; the amount is
                // passed unchecked.
                val res = api.walletTopup(TopupRequest(contact.trim(), amount))
                if (res.ok) {
                    // History is reloaded before onDone so the caller sees the new request.
                    loadWalletHistory()
                    onDone(true, "Заявка отправлена")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                onDone(false, e.message ?: "Ошибка")
            }
        }
    }

	fun withdrawRequest(contact: String, amount: Int, details: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val res = api.walletWithdraw(
                    WithdrawRequest(contact.trim(), amount, details.trim()),
                )
                if (res.ok) {
                    loadWalletHistory()
                    onDone(true, "Заявка отправлена")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                // Errors are told apart only by whether the exception message contains the status
                // code text; a message without it falls back to the generic error.
                val msg = when {
                    e.message?.contains("403") == true -> "Только для официальных аккаунтов"
                    e.message?.contains("400") == true -> "Минимальный вывод — 10 000 грехов"
                    else -> "Ошибка"
                }
                onDone(false, msg)
            }
        }
    }

	fun resolveNick(phone: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val res = api.walletResolve(phone.trim())
                // An empty nickname on success still counts as resolved and shows a placeholder
                // name; null means the phone could not be resolved.
                onDone(if (res.ok) res.nickname.ifEmpty { "Пользователь" } else null)
            } catch (_: Exception) {
                onDone(null)
            }
        }
    }

	fun sendTransfer(phone: String, amount: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // A fresh key is generated on every call, so a retry made by calling sendTransfer
                // again is a new request; only a resend of this same request would reuse it.
                val idem = UUID.randomUUID().toString()
                val res = api.walletTransfer(TransferRequest(phone.trim(), amount, idem))
                if (res.ok) {
                    // The balance from the response is applied right away, before the history
                    // reload finishes.
                    _ui.value = _ui.value.copy(balance = res.balance)
                    loadWalletHistory()
                    onDone(true, "Отправлено, дошло ${res.net}")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                onDone(false, transferHttpError(e))
            }
        }
    }

	fun buyOfficial(months: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val idem = UUID.randomUUID().toString()
                val res = api.walletBuyOfficial(BuyOfficialRequest(months, idem))
                if (res.ok) {
                    _ui.value = _ui.value.copy(balance = res.balance)
                    // The profile is fetched again because buying official status changes it; the
                    // result is not kept here.
                    profileRepository.getMyProfile()
                    loadWallet()
                    loadWalletHistory()
                    onDone(true, "Официальный статус оформлен")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                val msg = when {
                    e.message?.contains("400") == true -> "Не хватает грехов"
                    else -> "Ошибка"
                }
                onDone(false, msg)
            }
        }
    }

}
