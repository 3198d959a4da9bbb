/*
 * Lets the user browse a folder on removable storage. On the first composition, guessUsbInitialUri
 * builds a tree Uri from the first mounted removable volume and opens the system folder picker at
 * it. The picker's result sets selectedTree, and a LaunchedEffect keyed on selectedTree lists that
 * folder into entries. Separately, removable volumes are read once for an on-screen diagnostic
 * list. A BannerController supplies the L-shaped banner spec and its visibility; it is started on
 * entry and cancelled on exit, and animated paddings keep the content clear of the banner's
 * overlay images.
 */
package com.talronex.tvlauncher.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.storage.StorageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.talronex.tvlauncher.controllers.BannerController

@Composable
fun USBScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current

    // Хранилище выбранного дерева и списка
    var selectedTree by remember { mutableStateOf<Uri?>(null) }
    // Replaced as a whole by the listing effect, never edited in place; it is already sorted when
    // assigned.
    var entries by remember { mutableStateOf<List<DocumentFile>>(emptyList()) }
    // Becomes true once the auto-launch effect has run or the picker is cancelled, and together
    // with a null selectedTree it shows "No USB Detected".
    var triedInitial by remember { mutableStateOf(false) }

    // Диагностика томов
    data class Vol(val desc: String?, val uuid: String?, val state: String?)
    // Filled once from the removable storage volumes; each field may be null when reading it
    // threw.
    var volumes by remember { mutableStateOf<List<Vol>>(emptyList()) }

    // L-баннер: спецификация и видимость берутся из контроллера
    val controller = remember { BannerController("http://admin.example") }
    val banner = controller.spec
    val bannerVisible = controller.visible
    val leftWidthDp = banner.leftWidthDp.dp
    val bottomHeightDp = banner.bottomHeightDp.dp
    // The padding eases between 0 and the banner width, so the content slides aside as the banner
    // fades in and returns when it fades out.
    val leftInset by animateDpAsState(if (bannerVisible) leftWidthDp else 0.dp, label = "leftInset")
    val bottomInset by animateDpAsState(if (bannerVisible) bottomHeightDp else 0.dp, label = "bottomInset")

    // Keyed on Unit, so start runs once per entry into the composition, not on each recomposition.
    LaunchedEffect(Unit) {
        controller.start(ctx)
    }
    // onDispose runs when the screen leaves the composition and stops the controller started
    // above.
    DisposableEffect(Unit) { onDispose { controller.cancel() } }

    // Пикер папки
    val pickDir = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // If taking the persistable grant fails, the error is dropped and the Uri is still
            // stored below.
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) { /* ignore */ }
            // Assigning a new Uri restarts the listing effect keyed on selectedTree.
            selectedTree = uri
            Log.d("TALRONEX", "[USB] onTreePicked uri=$uri")
        } else {
            // A cancelled pick leaves selectedTree unchanged.
            triedInitial = true
            Log.d("TALRONEX", "[USB] onTreePicked uri=null (cancel)")
        }
    }

    // Листинг содержимого
    LaunchedEffect(selectedTree) {
        // The effect also runs once with the initial null and does nothing then.
        val tree = selectedTree ?: return@LaunchedEffect
        try {
            // fromTreeUri can return null, which falls through to an empty list.
            val df = DocumentFile.fromTreeUri(ctx, tree)
            if (df != null && df.exists() && df.isDirectory) {
                // Sorting by !isDirectory puts folders first, since false orders before true; then
                // names are compared in lower case, with a null name treated as "". Example:
                // b.txt, Music (folder), a.jpg gives Music, a.jpg, b.txt.
                entries = df.listFiles()
                    .sortedWith(compareBy<DocumentFile> { !it.isDirectory }.thenBy { (it.name ?: "").lowercase() })
                Log.d("TALRONEX", "[USB] listed entries count=${entries.size} root=${df.name}")
            } else {
                // A tree that is missing or is not a directory clears the previous listing.
                entries = emptyList()
            }
        } catch (e: Exception) {
            Log.e("TALRONEX", "[USB] list error: ${e.message}", e)
            // Any failure while listing leaves an empty list instead of stale entries.
            entries = emptyList()
        }
    }

    // Автозапуск выбора: пытаемся угадать путь к флешке
    LaunchedEffect(Unit) {
        // Null when no volume is both removable and mounted with a UUID, or when reading the
        // volumes threw.
        val initial = guessUsbInitialUri(ctx)
        Log.d("TALRONEX", "[USB] autoLaunch initial=$initial")
        // Set before launching, so the no-USB message can show from this point until a tree is
        // picked.
        triedInitial = true
        if (initial != null) {
            // The Uri only sets where the picker starts; the user still confirms a folder. When it
            // is null the picker is not opened by this effect.
            pickDir.launch(initial)
        }
    }

    // Диагностика томов
    LaunchedEffect(Unit) {
        try {
            val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val vols = sm.storageVolumes
                .filter {
                    // Each volume property is read in its own try, so one volume that throws is
                    // dropped instead of failing the whole list.
                    try { it.isRemovable } catch (_: Throwable) { false }
                }
                .map { v ->
                    Vol(
                        desc = try { v.getDescription(ctx) } catch (_: Throwable) { null },
                        uuid = try { v.uuid } catch (_: Throwable) { null },
                        state = try { v.state } catch (_: Throwable) { null }
                    )
                }
            volumes = vols
            Log.d("TALRONEX", "[USB] volumes=${vols.joinToString { "${it.desc}:${it.uuid}:${it.state}" }}")
        } catch (e: Exception) {
            // On failure the diagnostic list is emptied and the error is logged.
            volumes = emptyList()
            Log.e("TALRONEX", "[USB] refreshVolumes error: ${e.message}", e)
        }
    }

    // Content and banner overlay share this Box; the overlay is declared later, so it draws on
    // top.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Контент
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .padding(
                    start = leftInset,
                    bottom = bottomInset,
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = onBack,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White, containerColor = Color.Transparent),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("Back", color = Color.White) }
            }

            // Nothing shows here while selectedTree is null and triedInitial is still false.
            if (selectedTree == null && triedInitial) {
                Text(
                    text = "No USB Detected",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            } else if (selectedTree != null) {
                // The count is entries.size, which stays 0 when the listing failed or the folder
                // is empty.
                Text(
                    text = "Selected: ${entries.size} items",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The device section is left out completely when no removable volume was found.
            if (volumes.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text("USB Devices:", color = Color.White)
                    volumes.forEach { v ->
                        Text(
                            text = "${v.desc ?: "?"} • uuid=${v.uuid ?: "-"} • state=${v.state ?: "-"}",
                            color = Color.White.copy(alpha = 0.8f)
                        )
                    }
                }
            }

            // Список из выбранной папки
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFF0D0D0D),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f))
            ) {
                // With no entries the Surface stays empty, with no placeholder text.
                if (entries.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying items by the document Uri string keeps each row tied to its file
                        // when a new listing replaces the list.
                        items(entries, key = { it.uri.toString() }) { doc ->
                            val isDir = doc.isDirectory
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Uses isDir, read once per row, to choose the folder or file
                                // glyph.
                                Text(if (isDir) "📁" else "📄", fontSize = 18.sp)
                                Text(doc.name ?: "(no name)", color = Color.White)
                            }
                        }
                    }
                }
            }
        }

        // OVERLAY L-borders
        AnimatedVisibility(visible = bannerVisible, enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize()) {
                // run gives each banner image its own scope, so both can use the names imageCtx
                // and req.
                run {
                    val imageCtx = LocalContext.current
                    val bottomImg = banner.bottomImageUrl
                    // The request is rebuilt only when the bottom image URL changes, so
                    // recompositions reuse the same Coil request.
                    val req = remember(bottomImg) {
                        ImageRequest.Builder(imageCtx).data(bottomImg).build()
                    }
                    // Uses the full bottomHeightDp rather than the animated inset, so the image
                    // keeps its size while it fades.
                    Image(
                        painter = rememberAsyncImagePainter(req),
                        contentDescription = "L-Banner Bottom",
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(bottomHeightDp)
                            .background(Color.Black),
                        contentScale = ContentScale.Fit
                    )
                }

                // Drawn after the bottom image, so where the two meet in the lower-left corner the
                // left image covers it.
                run {
                    val imageCtx = LocalContext.current
                    val leftImg = banner.leftImageUrl
                    val req = remember(leftImg) {
                        ImageRequest.Builder(imageCtx).data(leftImg).build()
                    }
                    // Fills the Box height, so it also reaches down into the bottom banner's
                    // strip.
                    Image(
                        painter = rememberAsyncImagePainter(req),
                        contentDescription = "L-Banner Left",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxHeight()
                            .width(leftWidthDp)
                            .background(Color.Black),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/** пытаемся угадать путь к USB: берём смонтированный removable-том и используем только UUID → tree=<UUID>: */
private fun guessUsbInitialUri(ctx: Context): Uri? {
    // Any exception, including from the system service, gives null and no auto-launch.
    return try {
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val vols = sm.storageVolumes
        for (v in vols) {
            val removable = try { v.isRemovable } catch (_: Throwable) { false }
            val state: String? = try { v.state } catch (_: Throwable) { null }
            // These are the mounted and read-only mounted storage state strings; any other state
            // skips the volume.
            val mounted = (state == "mounted" || state == "mounted_ro")
            if (!removable || !mounted) continue

            // A removable, mounted volume without a UUID cannot form the tree id and is skipped.
            val uuid = v.uuid ?: continue
            // limited-tree формат: content://com.android.externalstorage.documents/tree/<UUID>%3A
            val docId = "$uuid:" // корень тома
            val encoded = Uri.encode(docId) // корректное кодирование имени документа
            // Returns on the first qualifying volume, so only one drive is offered even when
            // several are attached.
            return Uri.parse("content://com.android.externalstorage.documents/tree/$encoded")
        }
        // Reached when no volume qualified.
        null
    } catch (_: Exception) {
        null
    }
}
