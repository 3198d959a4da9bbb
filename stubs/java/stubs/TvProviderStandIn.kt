/*
 * STAND-IN, not product code: the device's TV provider (authority android.media.tv), which on a TV
 * holds the channels that the system's channel scan found. It keeps channel rows in memory and
 * answers queries (all channels, or one by its URI) with the projection and "column ASC|DESC" sort
 * order asked (text order, as SQLite sorts a TEXT column). Registered by the start run and the
 * tests with install(); a test may hold queries until it releases [held], as a slow provider does.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import org.robolectric.Robolectric
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TvProviderStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows += ContentValues(values).apply { put(TvContract.Channels._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        held?.await(5, TimeUnit.SECONDS)
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        // A channel's own URI (channel/<id>) answers with that row alone.
        val id = uri.lastPathSegment?.toLongOrNull()
        var sorted = rows.filter { id == null || it.getAsLong(TvContract.Channels._ID) == id }
        sortOrder?.trim()?.split(Regex("\\s+"))?.let { words ->
            sorted = sorted.sortedWith(compareBy(nullsFirst()) { it.getAsString(words[0]) })
            if (words.getOrNull(1).equals("DESC", ignoreCase = true)) sorted = sorted.reversed()
        }
        return MatrixCursor(columns).apply { sorted.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        var held: CountDownLatch? = null

        fun install(): TvProviderStandIn =
            Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY).also { held = null }

        fun channel(number: String?, name: String?, inputId: String = "com.example.dtv/.TunerInput") =
            ContentValues().apply {
                put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, number)
                put(TvContract.Channels.COLUMN_DISPLAY_NAME, name)
                put(TvContract.Channels.COLUMN_INPUT_ID, inputId)
                put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_DVB_T)
            }
    }
}
