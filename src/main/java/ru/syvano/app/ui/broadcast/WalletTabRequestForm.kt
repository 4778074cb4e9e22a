/*
 * Renders the wallet request card shown in a lazy list, plus a row builder for the wallet history.
 * The form has three flows chosen by the shared mode state. In "send", a phone and amount go to
 * resolveNick, then a confirmation card calls sendTransfer. In "topup" and "withdraw", the fields
 * are checked locally and then passed to topupRequest or withdrawRequest. All field values live in
 * caller-owned MutableStates, and the BroadcastViewModel callbacks write their result text into
 * msg. A successful call clears the relevant fields and calls loadWallet.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.theme.goldAccent
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Date
import ru.syvano.app.data.model.WalletTx
import ru.syvano.app.ui.theme.errorRed

/**
 * Holds no state of its own: every field value sits in a MutableState passed in, so writes made
 * here are seen by anything else reading the same states. ui is used only for its balance, as it
 * stood when this instance was built.
 */
internal class WalletTabRequestForm(
    private val ui: BroadcastViewModel.UiState,
    private val vm: BroadcastViewModel,
    private val mode: MutableState<String>,
    private val phone: MutableState<String>,
    private val resolvedNick: MutableState<String?>,
    private val amount: MutableState<String>,
    private val msg: MutableState<String>,
    private val contact: MutableState<String>,
    private val details: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Delegated locals read and write straight through to the MutableStates, so assignments
        // inside click handlers and view-model callbacks trigger recomposition.
        var mode by this.mode
        var phone by this.phone
        var resolvedNick by this.resolvedNick
        var amount by this.amount
        var msg by this.msg
        var contact by this.contact
        var details by this.details
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.35f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
                // Any mode other than topup or withdraw, including an empty string, gets the send
                // title.
                Text(
                    if (mode == "topup") "Заявка на пополнение"
                    else if (mode == "withdraw") "Заявка на вывод"
                    else "Отправить грехи",
                    color = goldGlow,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (mode == "send") "По номеру телефона, комиссия 10%"
                    else "Администратор свяжется с тобой",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                // The phone field exists only in send mode, so topup and withdraw never read
                // phone.
                if (mode == "send") {
                    // Keeps only digits and '+' and caps the text at 16 characters, so "+7 (900)
                    // 123-45-67" becomes "+79001234567". Every edit clears resolvedNick, which
                    // hides any earlier lookup result so it is never confirmed against a different
                    // number.
                    OutlinedTextField(
                        phone, { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16); resolvedNick = null },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Only digits are kept, with at most 9 of them, so the largest value, 999999999,
                // still fits in an Int and toIntOrNull fails only on an empty field, which later
                // code treats as 0.
                OutlinedTextField(
                    amount, { amount = it.filter { c -> c.isDigit() }.take(9) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Shown only in withdraw mode; the same 10000 threshold is enforced by the submit
                // handler below.
                if (mode == "withdraw") Text(
                    "Минимальный вывод — 10 000 грехов",
                    modifier = Modifier.padding(top = 4.dp),
                    color = goldBright.copy(alpha = 0.8f), fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
                if (mode == "send") {
                    // Recomputed on every recomposition from the amount text, so the preview and
                    // both buttons see the current value.
                    val amt = amount.toIntOrNull() ?: 0
                    // 10% transfer fee
                    val commission = amt / 10
                    // resolvedNick has three states. null means no lookup yet and shows the Find
                    // button. An empty string means the number was not found, and neither button
                    // nor card is shown until the phone is edited. A non-empty name shows the
                    // confirmation card.
                    if (resolvedNick == null) {
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
                                .clickable {
                                    // Checks run in order and the first failure sets msg and stops
                                    // the click. The length check counts a leading '+', so
                                    // "+12345678" (9 chars) is rejected.
                                    if (phone.length < 10) { msg = "Введи номер"; return@clickable }
                                    if (amt <= 0) { msg = "Введи сумму"; return@clickable }
                                    // Compares against the balance in the UiState this instance
                                    // holds, not a freshly loaded one.
                                    if (amt > ui.balance) { msg = "Не хватает грехов"; return@clickable }
                                    // A null nick is stored as an empty string so the Find button
                                    // disappears. msg is cleared on success and set to a not-found
                                    // notice otherwise.
                                    vm.resolveNick(phone) { nick ->
                                        resolvedNick = nick ?: ""
                                        msg = if (nick == null) "Номер не найден" else ""
                                    }
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) { Text("Найти", color = goldBgDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    } else if (resolvedNick!!.isNotEmpty()) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.05f))
                                .border(1.dp, goldBright.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        ) {
                            Text(resolvedNick!!, color = Color.White, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold)
                            Text(phone, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                            Spacer(Modifier.height(4.dp))
                            // Uses the same amt and commission as above: 1000 shows 1000,
                            // commission 100 and 900 arriving.
                            Text("Отправишь: $amt · комиссия: $commission · дойдёт: ${amt - commission}",
                                color = goldBright, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                        .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
                                        .clickable {
                                            // Passes only the phone and the gross amount; the
                                            // commission split above is computed here just for
                                            // display.
                                            vm.sendTransfer(phone, amt) { ok, text ->
                                                msg = text
                                                if (ok) {
                                                    // Clears mode, amount, phone and the resolved name
                                                    // so a later transfer starts again from a fresh
                                                    // lookup. msg keeps the server text, and loadWallet
                                                    // reloads the wallet data.
                                                    mode = ""; amount = ""; phone = ""; resolvedNick = null
                                                    vm.loadWallet()
                                                }
                                            }
                                        }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("Отправить", color = goldBgDeep, fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold)
                                }
                                // Cancel clears only resolvedNick, keeping phone and amount so the
                                // user can press Find again right away.
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                        .background(Color.White.copy(alpha = 0.08f))
                                        .clickable { resolvedNick = null }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("Отмена", color = Color.White, fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                } else {
                    // The contact field replaces the lookup UI in topup and withdraw modes and is
                    // capped at 64 characters.
                    OutlinedTextField(
                        contact, { contact = it.take(64) },
                        modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                }
                if (mode == "withdraw") {
                    Spacer(Modifier.height(6.dp))
                    // Payout details are asked for only when withdrawing, capped at 128
                    // characters.
                    OutlinedTextField(
                        details, { details = it.take(128) },
                        modifier = Modifier.fillMaxWidth(), singleLine = true
                    )
                }
                Spacer(Modifier.height(8.dp))
                // One submit button serves both topup and withdraw; the send flow uses its own
                // buttons above.
                if (mode != "send") {
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
                            .clickable {
                                // The first failing check wins. For a withdraw of 5000 with a
                                // blank contact, the minimum-amount message shows first. Topup is
                                // checked only for a positive amount and a non-blank contact, then
                                // sent.
                                val n = amount.toIntOrNull() ?: 0
                                if (n <= 0) msg = "Введи сумму"
                                else if (mode == "withdraw" && n < 10000) msg = "Минимальный вывод — 10 000 грехов"
                                else if (contact.isBlank()) msg = "Оставь контакт для связи"
                                else if (mode == "withdraw" && n > ui.balance) msg = "Не хватает грехов"
                                else if (mode == "withdraw" && details.isBlank()) msg = "Укажи реквизиты"
                                else if (mode == "topup") vm.topupRequest(contact, n) { ok, text ->
                                    msg = text
                                    // Topup success clears mode, amount and contact; details is
                                    // left as is since topup never uses it.
                                    if (ok) { mode = ""; amount = ""; contact = ""; vm.loadWallet() }
                                }
                                else vm.withdrawRequest(contact, n, details) { ok, text ->
                                    msg = text
                                    // Withdraw success additionally clears details before
                                    // reloading the wallet.
                                    if (ok) { mode = ""; amount = ""; contact = ""; details = ""; vm.loadWallet() }
                                }
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("Отправить заявку", color = goldBgDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
        }
    }
}

/**
 * Строка транзакции кошелька: сумма со знаком, описание (или вид операции) и дата.
 */
internal fun walletTabHistoryRow(
    items: List<Any?>,
    dateFmt: SimpleDateFormat,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t = items[index] as WalletTx
    val sign = if (t.amount >= 0) "+" else ""
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only non-negative amounts get an explicit "+" prefix, and zero is drawn in the gold
        // colour like income.
        Text(
            text = sign + formatNum(t.amount),
            color = if (t.amount >= 0) goldBright else errorRed,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the operation kind when the description is empty, and cuts long text
            // to one line with an ellipsis.
            Text(
                text = if (t.text.isNotEmpty()) t.text else t.kind,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // ts is passed to java.util.Date, which reads it as milliseconds since the epoch, and
            // is formatted with the caller's SimpleDateFormat.
            Text(
                text = dateFmt.format(Date(t.ts)),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
            )
        }
    }
}
