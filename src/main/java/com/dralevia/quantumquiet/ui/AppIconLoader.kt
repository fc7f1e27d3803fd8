/*
 * Shows an app's installed icon, loaded on a background dispatcher. A letter avatar stands in
 * while the load runs or when the lookup gives no bitmap.
 */
package com.dralevia.quantumquiet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.dralevia.quantumquiet.quiet.DeviceLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Real installed-app icon on the device, with the letter-mark as fallback. */
@Composable
internal fun AppIcon(label: String, pkg: String, size: Dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // produceState starts at null and is keyed on pkg, so a new package restarts the lookup. The
    // lookup runs on Dispatchers.IO to keep icon loading off the main thread.
    val bmp by produceState<ImageBitmap?>(null, pkg) { value = withContext(Dispatchers.IO) { DeviceLookup.icon(ctx, pkg) } }
    val b = bmp
    if (b != null) {
        // Crop fills the square size before it is clipped to the avatar shape, so differently
        // shaped icons still match the letter avatar.
        Image(b, contentDescription = label, contentScale = ContentScale.Crop, modifier = modifier.size(size).clip(QShapes.Avatar))
    } else {
        LetterAvatar(label, size, modifier)
    }
}
