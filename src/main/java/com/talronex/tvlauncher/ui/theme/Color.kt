package com.talronex.tvlauncher.ui.theme

import androidx.compose.ui.graphics.Color

// Color palette for the app theme.
val Black = Color(0xFF000000)
val White = Color(0xFFFFFFFF)
val RedAccent = Color(0xFFE53935)
/**
 * White with alpha 0xB3, about 70% opacity over black.
 */
val GreyOnBlack = Color(0xB3FFFFFF)
