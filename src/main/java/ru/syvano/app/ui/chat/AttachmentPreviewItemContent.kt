/*
 * Renders one tile of an attachment preview row inside a lazy list. The entry at the given index
 * in items is drawn either as a rounded, cropped image loaded asynchronously from its URI or as a
 * card filled by attachmentCardContent. Tile size and the close button depend on how many
 * attachments there are, not on items, and oversized files get a red size label across the bottom.
 */
package ru.syvano.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.syvano.app.ui.theme.errorRed

/**
 * Holds the list the lazy list indexes into, the list whose count sets tile size and removal, and
 * the callback that receives the tapped entry.
 */
internal class AttachmentPreviewItemContent(
    private val items: List<AttachmentPreview>,
    private val attachments: List<AttachmentPreview>,
    private val onRemove: (AttachmentPreview) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, since List.get throws otherwise. A file of exactly
        // 26,214,400 bytes (25 × 1024 × 1024) is not flagged, but one byte more is.
        val att = items[index]
        // Attachments over 25 MB are flagged in the preview
        val tooLarge = att.sizeBytes > 25 * 1024 * 1024
        // A null mimeType counts as not an image, so such files go to the card branch.
        val isImage = att.mimeType?.startsWith("image/") == true
        // With two or more attachments each tile is 96 dp square, and a single attachment grows to
        // 240 dp; both branches below fill this box.
        Box(
            modifier = Modifier.size(if (attachments.size > 1) 96.dp else 240.dp),
        ) {
            if (isImage) {
                // The graphics layer block is remembered keyed on tooLarge, so it is rebuilt only
                // when that flag changes, not on every recomposition.
                AsyncImage(
                    model =
                        ImageRequest.Builder(LocalContext.current)
                            .data(att.uri)
                            .crossfade(true)
                            .build(),
                    contentDescription = att.fileName,
                    modifier =
                        Modifier.fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .graphicsLayer(remember(tooLarge) { attachmentLayerBlock(tooLarge) }),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Non-image files get a card with the same 14 dp corners as images, so both kinds
                // of tile match in shape.
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                ) { attachmentCardContent(att) }
            }
            // Removing is only offered when more than one attachment is selected
            if (attachments.size > 1) {
                // Declared after the content, so it is drawn over the image or card in the top-end
                // corner.
                IconButton(
                    onClick = { onRemove(att) },
                    modifier =
                        Modifier.align(Alignment.TopEnd).size(28.dp),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            // Drawn last, so the label sits over the tile's bottom edge.
            if (tooLarge) {
                Text(
                    ">25 МБ",
                    modifier =
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp),
                    color = errorRed,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
