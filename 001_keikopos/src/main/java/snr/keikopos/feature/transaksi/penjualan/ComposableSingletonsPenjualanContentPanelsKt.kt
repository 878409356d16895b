/*
 * Holds ready-made composable lambdas for icons and button contents as fields of one object, so
 * each lambda is built once and the same instance can be passed wherever a composable slot is
 * expected. Most are Material icons tinted with the theme's primary colour. Two take a RowScope
 * receiver and fill a row with text, and one of those also has an icon. None of them holds state,
 * and since each reads MaterialTheme only when it is composed, it follows whichever theme encloses
 * the call site.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPenjualanContentPanelsKt {
    @JvmField
    val customerIcon: @Composable () -> Unit =
        @Composable {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val addCustomerIcon: @Composable () -> Unit =
        @Composable {
            // This one has a content description, so a screen reader announces it. At 18.dp it is
            // drawn smaller than the 24.dp default of Material icons.
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = "Tambah Pelanggan",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val kodeIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val customerSearchIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val ppobIcon: @Composable () -> Unit =
        @Composable {
            // This 24.dp matches the Icon default, so the explicit size keeps the icon at its
            // standard footprint.
            Icon(
                imageVector = Icons.Default.ElectricalServices,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val pendingIcon: @Composable () -> Unit =
        @Composable {
            // With no tint given, the icon takes the current LocalContentColor from its
            // surroundings rather than the primary colour.
            Icon(
                imageVector = Icons.Default.HourglassEmpty,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }

    @JvmField
    val customerDialogAddIcon: @Composable () -> Unit =
        @Composable {
            // This is identical to addCustomerIcon but is a separate lambda instance, so the two
            // can be changed independently.
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = "Tambah Pelanggan",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val qrCodeIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val historySearchIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    @JvmField
    val customerSearchFieldIcon: @Composable () -> Unit =
        @Composable {
            // Without a tint, the search icon inherits the content colour of whatever field or
            // container composes it.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
            )
        }

    /**
     * The RowScope receiver lets this lambda serve as the content of row-based slots, so its
     * children are laid out side by side.
     */
    @JvmField
    val copyButtonContent:
        @Composable RowScope.() -> Unit =
        @Composable {
            // The positional null is the contentDescription, so only the "Copy" text carries
            // meaning for accessibility.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                null,
                modifier = Modifier.size(16.dp),
            )
            // The spacer leaves a 6.dp horizontal gap between the 16.dp icon and the label.
            Spacer(Modifier.width(6.dp))
            Text(
                "Copy",
                style = MaterialTheme.typography.labelSmall,
            )
        }

    @JvmField
    val resetButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The error colour sets the reset action apart as destructive.
            Text(
                text = "Reset",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }

    @JvmField
    val cashIcon: @Composable () -> Unit =
        @Composable {
            // Modifiers apply in order, so the 8.dp start padding sits outside the 20.dp size. The
            // icon therefore takes 28.dp of width while its glyph stays 20.dp.
            Icon(
                imageVector = Icons.Filled.Payments,
                contentDescription = null,
                modifier =
                    Modifier
                        .padding(start = 8.dp)
                        .size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
}
