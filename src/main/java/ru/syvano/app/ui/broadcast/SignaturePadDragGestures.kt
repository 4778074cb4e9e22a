/*
 * Turns pointer drags into strokes on a shared state list. Each drag start appends a new one-point
 * stroke, and each later drag event extends the last stroke, so strokes must be started before
 * they can grow.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Records strokes as points normalised to the pad size (0..1 on both axes).
internal suspend fun PointerInputScope.signaturePadDragGestures(
    wPx: Float,
    hPx: Float,
    lines: SnapshotStateList<List<Offset>>,
) {
    // Coordinates are divided by the pad size and clamped, so a drag past the edge stays on the
    // border: x = 450 on a 300 px pad gives 1.5, stored as 1. The cast works because onDragStart
    // adds mutable lists; if the last stroke is not mutable, the point is dropped.
    detectDragGestures(
        onDragStart = { off ->
            lines.add(mutableListOf(Offset((off.x / wPx).coerceIn(0f, 1f), (off.y / hPx).coerceIn(0f, 1f))))
        },
        onDrag = { chg, _ ->
            val p = chg.position
            @Suppress("UNCHECKED_CAST")
            (lines.lastOrNull() as? MutableList<Offset>)?.add(
                Offset((p.x / wPx).coerceIn(0f, 1f), (p.y / hPx).coerceIn(0f, 1f)),
            )
        },
    )
}
