/*
 * STAND-IN, not product code: the TV input framework's tuner behind android.media.tv.TvView.
 * Robolectric has no TV input service, so the real tune() fails; this Robolectric shadow records
 * what each TvView was asked to tune. Tests and the start run name it in @Config(shadows = ...).
 */
package stubs

import android.media.tv.TvView
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.util.concurrent.CopyOnWriteArrayList

@Implements(TvView::class)
class TvViewStandIn : ShadowViewGroup() {
    @Implementation
    fun tune(inputId: String, channelUri: Uri?) {
        tuned += inputId to channelUri
        println("[tuner stand-in] tune input=$inputId uri=$channelUri")
    }

    companion object {
        val tuned = CopyOnWriteArrayList<Pair<String, Uri?>>()
    }
}
