package com.talronex.tvlauncher.ui.theme

import androidx.compose.material3.Typography

/** Material3's default type scale; AppTheme applies it. */
val appTypography = Typography()
