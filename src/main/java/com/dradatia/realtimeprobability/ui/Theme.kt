package com.dradatia.realtimeprobability.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val HomeGreen = Color(0xFF78CDB0)
val DrawGrey = Color(0xFFC8C3BA)    // Neutral grey
val AwayOrange = Color(0xFFF1B06D)  // Away orange (used as accent)
val TextDark = Color(0xFF27313A)    // Main text color

@Composable
fun ProbabilityTheme(content: @Composable () -> Unit) {
    // Only a light scheme exists, so colors ignore system dark mode; roles left unset keep
    // lightColorScheme defaults.
    val lightColors = lightColorScheme(
        primary = Color(0xFF38A884),
        onPrimary = Color.White,
        secondary = AwayOrange,            // Orange - accent for away team
        background = Color(0xFFF6FAF7),    // Very light background
        surface = Color(0xFFFFFFFF),
        onSurface = TextDark
    )

    MaterialTheme(
        colorScheme = lightColors,
        content = content
    )
}
