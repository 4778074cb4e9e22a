package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import ru.syvano.app.data.model.WalletTx
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.goldBgDeep

/** Кошелёк: баланс, официальный статус, заявки/перевод и история. */
@Composable
fun WalletScreen(vm: BroadcastViewModel) {
    val ui by vm.ui.collectAsState()
    LaunchedEffect(Unit) {
        vm.loadWallet()
        vm.loadWalletHistory()
    }
    // Empty means no form is open; the form handles "topup", "withdraw" and "send". Plain remember
    // keeps these across recomposition but not across activity recreation.
    val mode = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val resolvedNick = remember { mutableStateOf<String?>(null) }
    val amount = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    // Remembered so one formatter is built per entry into composition instead of per
    // recomposition.
    val dateFmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale("ru")) }
    // Entries are cast to WalletTx for keys and rows, so any other element type throws
    // ClassCastException.
    val history: List<Any?> = ui.walletHistory
    LazyColumn(
        Modifier.fillMaxSize().background(goldBgDeep).statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { WalletBalanceItem(ui) }
        item { WalletOfficialCardItem(vm, ui) }
        item { WalletTabActionsItem(vm, mode, msg, resolvedNick)(this) }
        // Tapping the error text clears it.
        ui.error?.let { item { Text(it, color = errorRed, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clickable { vm.clearError() }) } }
        if (mode.value != "") item {
            WalletTabRequestForm(ui, vm, mode, phone, resolvedNick, amount, msg, contact, details)(this)
        }
        item { WalletTabMessageItem(msg)(this) }
        // seq is the item key and must be unique across the history list.
        items(
            history.size,
            key = WalletTabItemKey({ (it as WalletTx).seq }, history),
            contentType = WalletTabItemContentType(WalletTabDefaultContentType, history),
            itemContent = walletTabHistoryRow(history, dateFmt),
        )
    }
}
