/*
 * Suspending adapter that stores the chosen region through Prefs.setRegion.
 */
package com.talronex.tvlauncher.screens

import android.content.Context

import com.talronex.tvlauncher.utils.Prefs

suspend fun setRegionPref(ctx: Context, region: String) { Prefs.setRegion(ctx, region) }
