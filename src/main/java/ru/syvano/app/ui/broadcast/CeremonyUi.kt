/*
 * Draws the ceremony panel shown over a broadcast and passes each user action to
 * BroadcastViewModel, which holds the ceremony state and sends it back as UiState. CeremonyPanel
 * picks its body from ui.ceremonyStep: intro text, then a nick field, then a finger signature pad,
 * then a final block with the certificate sample and a print order form. Local state holds only
 * drafts: the nick being typed, the strokes being drawn and the order form fields. These reach the
 * view model only when a button is pressed. SignaturePad keeps strokes in 0..1 coordinates, and
 * toStrokesJson turns them into a nested JSON array for vm.ceremonySign.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.syvano.app.di.NetworkModule
import ru.syvano.app.ui.theme.GoldBright

// Панель «Церемония» поверх эфира: шаги, ник, подписи и свидетельство.

private val CEREMONY_STEPS = listOf("Гости", "Клятвы", "Ник", "Подписи", "Финал")

/**
 * Stateless apart from the nick draft: every flag it shows (step, nick, signatures, done, errors)
 * comes from ui, and every change goes through vm or the callbacks. The recording flag and its
 * toggle come from the caller, so the REC chip only shows state owned elsewhere.
 */
@Composable
fun CeremonyPanel(
    vm: BroadcastViewModel,
    ui: BroadcastViewModel.UiState,
    recording: Boolean = false,
    onRecordToggle: () -> Unit = {},
    onOpenUrl: (String) -> Unit = {},
) {
    // Keyed on ui.ceremonyNick, so whenever the saved nick changes the draft is reset to it and
    // any unsaved typing is dropped. While the saved nick stays the same, the draft survives
    // recomposition.
    var nickDraft by remember(ui.ceremonyNick) { mutableStateOf(ui.ceremonyNick) }

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.55f)),
        border = BorderStroke(1.dp, GoldBright.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(12.dp)) {
            // Шапка + REC + переход на следующий шаг (только ведущий)
            Row(verticalAlignment = Alignment.CenterVertically) {
                CeremonyTitle()
                Spacer(Modifier.weight(1f))
                // Tapping anywhere on the dot-and-label chip calls onRecordToggle. The chip turns
                // red and reads REC only after the caller flips recording, not on tap.
                Row(
                    Modifier.clip(RoundedCornerShape(10.dp)).clickable { onRecordToggle() }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape)
                        .background(if (recording) Color.Red else Color.White.copy(alpha = 0.4f)))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (recording) "REC" else "Запись",
                        color = if (recording) Color.Red else Color.White.copy(alpha = 0.75f),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // Only the host can advance steps. coerceAtMost(4) keeps the next index within the
                // five steps, so pressing it on the final step (4) sends 4 again instead of 5.
                if (ui.hosting) {
                    Text(
                        "Дальше →",
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .clickable { vm.ceremonyStep((ui.ceremonyStep + 1).coerceAtMost(4)) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = GoldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            // Степпер
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A segment and its label turn gold when its index is at or before the current
                // step, so passed steps stay lit. With ceremonyStep = 2, Гости, Клятвы and Ник are
                // gold and Подписи, Финал are dim.
                CEREMONY_STEPS.forEachIndexed { i, label ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.height(4.dp).fillMaxWidth()
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (i <= ui.ceremonyStep) GoldBright else Color.White.copy(alpha = 0.15f))
                        )
                        Text(
                            label,
                            color = if (i <= ui.ceremonyStep) GoldBright else Color.White.copy(alpha = 0.45f),
                            fontSize = 8.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Steps 0 to 3 have their own branches. Any other value, including 4 and anything out
            // of range, falls to the final branch.
            when (ui.ceremonyStep) {
                0 -> {
                    Text(
                        "Собирайте гостей — они свидетели. Партнёр: попросись на место, " +
                            "ведущий примет.",
                        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                    )
                }
                1 -> {
                    Text(
                        "Клятвы: скажите друг другу главное. Гости слушают.",
                        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                    )
                }
                2 -> {
                    OutlinedTextField(
                        value = nickDraft,
                        onValueChange = { if (it.length <= 40) nickDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Общий ник для вас двоих") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            cursorColor = GoldBright,
                            focusedBorderColor = GoldBright,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Enabled only when the draft has at least 2 non-space characters and no
                    // ceremony request is in flight. The draft is sent as typed, with its spaces;
                    // " ab " passes the check and goes out with the spaces intact.
                    Button(
                        onClick = { vm.ceremonyNick(nickDraft) },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = nickDraft.trim().length >= 2 && !ui.ceremonyBusy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GoldBright, contentColor = Color.Black,
                        ),
                    ) {
                        Text("Сохранить ник", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                    // Shows the nick the view model holds, not the draft, so it appears only once
                    // a save has come back through ui.
                    if (ui.ceremonyNick.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text("Ник: ${ui.ceremonyNick}", color = GoldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                3 -> {
                    // The pad's sign button is disabled once ui.iSigned is true, so a second
                    // signature can't be sent from here. Clearing the pad only wipes its local
                    // strokes.
                    SignaturePad(
                        onSigned = { json -> vm.ceremonySign(json) },
                        signed = ui.iSigned,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Both halves come from ui and update independently, so each user sees the
                    // partner's signature as soon as the view model reports it.
                    Text(
                        (if (ui.iSigned) "Ты подписал(а) ✓  " else "Ты ещё не подписал(а)  ") +
                            (if (ui.partnerSigned) "Партнёр подписал(а) ✓" else "Партнёр ещё думает"),
                        color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp,
                    )
                }
                else -> {
                    // Финал
                    if (ui.ceremonyDone) {
                        // Reached only when ui.ceremonyDone is true; until then the else branch
                        // below shows the waiting text.
                        Text("Пара зарегистрирована!", color = GoldBright, fontSize = 15.sp, fontWeight = FontWeight.Black)
                        if (ui.ceremonyNick.isNotBlank()) {
                            Text("«${ui.ceremonyNick}»", color = Color.White, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        // The local-video note and the certificate sample are each optional. The
                        // order block is always added once the ceremony is done, though it may
                        // render nothing.
                        if (ui.videoSavedLocally) {
                            Text("Видео осталось в вашем телефоне", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                            Spacer(Modifier.height(4.dp))
                        }
                        // Present only when the view model has a certificate path. The path is
                        // relative and CertSample joins it to a server base.
                        ui.certUrl?.let { url ->
                            CertSample(url, onOpenUrl)
                            Spacer(Modifier.height(4.dp))
                        }
                        CertOrderBlock(vm, ui)
                    } else {
                        // Shown to both sides at step 4 while the view model has not marked the
                        // ceremony done.
                        Text(
                            "Ждём: ник + подписи обоих. Деньги (по 500) спишутся в момент подписания.",
                            color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                        )
                    }
                }
            }

            // Errors show under whatever step is active, so a failed save, sign or order shows up
            // in any branch.
            ui.error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun CeremonyTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = GoldBright,
        )
        Spacer(Modifier.width(6.dp))
        Text("Церемония", color = GoldBright, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

// Образец свидетельства: картинка с сервера, скачать её нельзя.
@Composable
private fun CertSample(path: String, onOpenUrl: (String) -> Unit) {
    // Shows the certificate only as an image with no save or share action; the order block below
    // is the way to get a printed copy. onOpenUrl is accepted but not used in this body.
    Column {
        Text("Свидетельство (образец)", color = GoldBright, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        val ctx = LocalContext.current
        // The full image address is the string returned by NetworkModule.serverUrl with path
        // appended. The image fills the card's width and keeps its aspect ratio.
        AsyncImage(
            model = ImageRequest.Builder(ctx)
                .data(NetworkModule.serverUrl("https://shop.example") + path).crossfade(true).build(),
            contentDescription = "Образец свидетельства",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.FillWidth,
        )
        Spacer(Modifier.height(4.dp))
        Text("Скачать нельзя — только заказать печать", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
    }
}

/**
 * Lets the user order a printed certificate once the ceremony is done. What it shows depends on
 * certOrderSent and certDaysLeft from the view model, and the form dialog's fields live here as
 * local state.
 */
@Composable
private fun CertOrderBlock(model: BroadcastViewModel, state: BroadcastViewModel.UiState) {
    // The form fields are remembered by this block, not by the dialog. Closing and reopening the
    // dialog keeps what was typed as long as the block stays composed.
    var open by remember { mutableStateOf(false) }
    var fio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var ozon by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }

    // certDaysLeft drives the branch below: a negative value hides the order UI, 0 means ordering
    // is closed, and a positive value is shown as the remaining days.
    val days = state.certDaysLeft

    // The block is composed only after the ceremony is done, so this effect asks for the day count
    // each time the block enters composition. It runs again if ceremonyDone changes while it is
    // shown.
    LaunchedEffect(state.ceremonyDone) {
        if (state.ceremonyDone) model.loadCertDays()
    }

    Spacer(Modifier.height(6.dp))
    // Order of checks matters: a sent order is confirmed even if the days count later drops to 0
    // or below.
    when {
        state.certOrderSent ->
            Text("Заявка отправлена! Напечатаем и привезём.",
                color = GoldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        days < 0 -> {}
        days == 0 ->
            Text("Заказ свидетельства закрыт", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        else -> {
            Button(
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color.Black),
            ) { Text("Заказать свидетельство · 5000 (осталось $days дн.)", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }

    if (open) {
        // ФИО, phone and address are required; the Ozon pickup point and comment may be empty.
        // Sending is also blocked while a previous order request is still running.
        val canSend = fio.isNotBlank() && phone.isNotBlank() && address.isNotBlank() && !state.certOrderBusy
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        open = false
                        model.orderCert(
                            mapOf(
                                "fio" to fio.trim(),
                                "phone" to phone.trim(),
                                "address" to address.trim(),
                                "ozon" to ozon.trim(),
                                "comment" to comment.trim(),
                            )
                        )
                    },
                    enabled = canSend,
                ) { Text("Отправить") }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text("Отмена") }
            },
            title = { Text("Свидетельство") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each field rejects edits past its own limit (80, 30, 200, 120 and 300
                    // characters) without trimming them. The values are trimmed only when the
                    // order is built.
                    CertField(fio, { if (it.length <= 80) fio = it }, "ФИО")
                    CertField(phone, { if (it.length <= 30) phone = it }, "Телефон")
                    CertField(address, { if (it.length <= 200) address = it }, "Адрес")
                    CertField(ozon, { if (it.length <= 120) ozon = it }, "Пункт Озон")
                    CertField(comment, { if (it.length <= 300) comment = it }, "Комментарий")
                }
            },
            containerColor = Color(0xFF141414),
        )
    }
}

/**
 * Shared single-line styled field for the order form; the caller enforces the length limits
 * through onValueChange.
 */
@Composable
private fun CertField(value: String, onValueChange: (String) -> Unit, hint: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(hint, color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp) },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = GoldBright,
            focusedBorderColor = GoldBright,
            unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
        ),
    )
}

// ──────────────────────────────────────────────
// Подпись пальцем. Offset — в нормализованных координатах (0..1).

@Composable
fun SignaturePad(onSigned: (String) -> Unit, signed: Boolean) {
    // Each element is one stroke, stored as a list of points in 0..1 coordinates relative to the
    // pad. A stroke with one point is kept in the list even though it is never drawn.
    val lines = remember { mutableStateListOf<List<Offset>>() }
    Column {
        BoxWithConstraints(
            Modifier.fillMaxWidth().height(140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.92f))
        ) {
            // Dimensions are clamped to at least 1 px so the divisions in the drag handlers never
            // divide by zero if the pad is measured with zero size.
            val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
            // pointerInput is keyed on w and h, so a resize restarts gesture detection and the
            // handlers divide by the current size instead of stale values.
            Box(
                modifier = Modifier.matchParentSize().pointerInput(w, h) {
                    detectDragGestures(
                        onDragStart = { start -> lines.add(listOf(Offset(start.x / w, start.y / h))) },
                        onDrag = { change, _ ->
                            change.consume()
                            if (lines.isNotEmpty()) {
                                val p = change.position
                                // The last stroke is replaced with a new list instead of mutated
                                // in place, because the snapshot list only notices element
                                // assignment; that assignment is what makes the Canvas redraw
                                // while the finger moves.
                                // A finger dragged past the pad's edge is held at the edge.
                                lines[lines.lastIndex] = lines[lines.lastIndex] + Offset((p.x / w).coerceIn(0f, 1f), (p.y / h).coerceIn(0f, 1f))
                            }
                        },
                    )
                }
            ) {
                // Because points are stored as fractions, a resized pad redraws the same signature
                // stretched to its new size.
                Canvas(
                    modifier = Modifier.matchParentSize()
                ) {
                    val cw = size.width
                    val ch = size.height
                    for (line in lines) {
                        // A stroke needs two points to form a path. Single-point strokes are
                        // skipped but still count as content for the sign button.
                        if (line.size < 2) continue
                        val path = Path()
                        // Each fraction is scaled by the canvas size. On a 400×140 px pad, point
                        // (0.5, 0.25) becomes (200, 35).
                        line.forEachIndexed { i, p ->
                            val x = p.x * cw
                            val y = p.y * ch
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(
                            path = path,
                            color = Color(0xFF1A3FAA),
                            style = Stroke(
                                width = 4f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            )
                        )
                    }
                }
            }
            // The hint is drawn after the drawing box so it sits on top, and it disappears with
            // the first stroke.
            if (lines.isEmpty()) {
                Box(
                    Modifier.matchParentSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Распишись пальцем", color = Color.Gray, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Removes only the local strokes; a signature already sent through onSigned is not
            // withdrawn.
            OutlinedButton(
                onClick = { lines.clear() },
                modifier = Modifier.weight(1f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Очистить") }
            // Disabled with no strokes or after signing. The strokes are serialised on each press,
            // so the JSON always matches what is on the pad.
            Button(
                onClick = {
                    val json = toStrokesJson(lines)
                    onSigned(json)
                },
                modifier = Modifier.weight(1f).height(44.dp),
                enabled = lines.isNotEmpty() && !signed,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GoldBright, contentColor = Color.Black),
            ) {
                Text(if (signed) "Подписано ✓" else "Подписываю",
                    fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Builds the JSON by hand as an array of strokes, each an array of [x, y] pairs. Two strokes give
 * [[[0.1,0.2],[0.3,0.4]],[[0.5,0.5]]]; an empty list gives [].
 */
private fun toStrokesJson(lines: List<List<Offset>>): String {
    // Не больше 40 штрихов и 300 точек в каждом.
    val b = StringBuilder("[")
    // Strokes past the 40th are dropped, so only the first 40 drawn are sent.
    lines.take(40).forEachIndexed { li, line ->
        if (li > 0) b.append(",")
        b.append("[")
        // Within a stroke only the first 300 points are kept and the tail of a long stroke is cut
        // off. The coordinates are written with Kotlin's default Float text form.
        line.take(300).forEachIndexed { i, p ->
            if (i > 0) b.append(",")
            b.append("[${p.x},${p.y}]")
        }
        b.append("]")
    }
    b.append("]")
    return b.toString()
}
