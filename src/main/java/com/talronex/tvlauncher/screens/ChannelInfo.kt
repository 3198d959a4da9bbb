/*
 * Immutable record of one channel's id plus optional display, input and type fields.
 */
package com.talronex.tvlauncher.screens

data class ChannelInfo(val id: Long, val displayName: String?, val displayNumber: String?, val inputId: String?, val type: String?)
