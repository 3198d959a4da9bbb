/*
 * Sets the app-wide locale from language tags through AppCompat's per-app locale API.
 */
package com.talronex.tvlauncher.utils

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object LocaleUtils {

    fun applyAppLocale(lang: String) {
        val locales = LocaleListCompat.forLanguageTags(lang)
        AppCompatDelegate.setApplicationLocales(locales)
    }


}
