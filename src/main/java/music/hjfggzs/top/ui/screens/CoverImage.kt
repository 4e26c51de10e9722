/*
 * Loads a cropped cover image from uri with Coil and clips it to rounded corners.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** 封面图：按 borderRadius(dp) 裁圆角，可选细边框 */
@Composable
fun CoverImage(
    uri: String,
    modifier: Modifier = Modifier,
    borderRadius: Int = 12,
    showBorder: Boolean = true,
) {
    // One shape serves both the clip and the border, so the outline follows the same corners.
    val shape = RoundedCornerShape(borderRadius.dp)
    // The surfaceVariant background is drawn under the image, so it shows while the image loads or
    // when uri is empty.
    AsyncImage(
        model = uri,
        contentDescription = null,
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (showBorder) Modifier.border(0.5.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f), shape) else Modifier),
        contentScale = ContentScale.Crop
    )
}
