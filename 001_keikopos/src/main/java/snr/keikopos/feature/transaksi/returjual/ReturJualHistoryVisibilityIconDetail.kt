/*
 * Draws an 18 dp eye icon in the theme's primary colour whose form depends only on isExpanded.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReturJualHistoryVisibilityIconDetail(
    isExpanded: Boolean
) {
    // When expanded it shows VisibilityOff, and when collapsed it shows Visibility. The content
    // description stays "Lihat" in both states, so screen readers hear the same label either way.
    Icon(
        imageVector = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Lihat",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
