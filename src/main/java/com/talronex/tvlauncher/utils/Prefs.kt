/*
 * Keeps three string settings (region, locale and banner URL) in the "settings" Preferences
 * DataStore. Each setting has a flow that re-emits whenever the store changes and a suspend setter
 * that writes through edit. Reads substitute a fixed default for a key that was never written.
 */
package com.talronex.tvlauncher.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's settings store ("settings" DataStore file) that Prefs reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object Prefs {
    // Each flow, getter and setter finds its value through these key names, so renaming one leaves
    // earlier saved values unread.
    private val KEY_REGION = stringPreferencesKey("region")
    private val KEY_LOCALE = stringPreferencesKey("locale")
    private val KEY_BANNER_URL = stringPreferencesKey("banner_url")

    // Emits again after any edit to the store, even an edit to another key, and yields "MK" while
    // no region is saved.
    fun regionFlow(context: Context): Flow<String> =
        context.dataStore.data.map { it[KEY_REGION] ?: "MK" }

    suspend fun setRegion(context: Context, value: String) {
        context.dataStore.edit { it[KEY_REGION] = value }
    }

    // Reads only the first emission, giving the stored value at call time with the same "MK"
    // default as regionFlow.
    suspend fun getRegion(context: Context): String {
        return context.dataStore.data.first()[KEY_REGION] ?: "MK"
    }

    fun localeFlow(context: Context): Flow<String> =
        context.dataStore.data.map { it[KEY_LOCALE] ?: "mk" }

    suspend fun setLocale(context: Context, value: String) {
        context.dataStore.edit { it[KEY_LOCALE] = value }
    }

    fun bannerUrlFlow(context: Context): Flow<String> =
        context.dataStore.data.map { it[KEY_BANNER_URL] ?: "" }

    // An empty string is stored as-is, which reads back the same as never having set it.
    suspend fun setBannerUrl(context: Context, value: String) {
        context.dataStore.edit { it[KEY_BANNER_URL] = value }
    }
}
