package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Fills the window; the screens lay themselves out inside it. */
@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) { content() }
}

/** The light top-to-bottom gradient behind every full screen. */
@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFE3F2FD), Color(0xFFFFFFFF))))
    ) { content() }
}
