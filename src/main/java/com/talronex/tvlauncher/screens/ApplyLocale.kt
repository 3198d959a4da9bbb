/*
 * Singleton function object that passes a language tag to LocaleUtils.applyAppLocale.
 */
package com.talronex.tvlauncher.screens

import com.talronex.tvlauncher.utils.LocaleUtils

object ApplyLocale : (String) -> Unit { override fun invoke(lang: String) { LocaleUtils.applyAppLocale(lang) } }
