/*
 * STAND-IN, not product code: the device's TV input service (the TV input framework's list of
 * inputs, tuners and HDMI ports). Robolectric has none, so getSystemService(TV_INPUT_SERVICE) is
 * null; install() registers this one with the inputs the run wants the device to have, and the
 * system then hands out a real TvInputManager over it. It answers the input list and each input's
 * state (connected unless named disconnected); every other call gets a default value. Install it before the activity first asks for the service.
 */
package stubs

import android.content.Context
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.os.Bundle
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

object TvInputStandIn {
    /** Registers the service listing [inputs], each an input id and its TvInputInfo.TYPE_*. */
    fun install(vararg inputs: Pair<String, Int>, disconnected: Set<String> = emptySet()) {
        val list = inputs.map { (id, type) -> input(id, type) }
        val service = Proxy.newProxyInstance(
            ITvInputManager::class.java.classLoader, arrayOf(ITvInputManager::class.java)
        ) { _, method, args ->
            when {
                method.name == "getTvInputList" -> list
                method.name == "getTvInputState" ->
                    if (args[0] in disconnected) TvInputManager.INPUT_STATE_DISCONNECTED else TvInputManager.INPUT_STATE_CONNECTED
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as ITvInputManager
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, service)
    }

    /** A TvInputInfo as the service builds it from an input's ResolveInfo, through its private constructor. */
    private fun input(id: String, type: Int): TvInputInfo {
        val service = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = id.substringBefore('/'); name = id }
        }
        val constructor = TvInputInfo::class.java.declaredConstructors.single { it.parameterCount == 18 }
        constructor.isAccessible = true
        val hardware = type != TvInputInfo.TYPE_TUNER
        return constructor.newInstance(
            service, id, type, hardware, id, 0, null, null, null, null,
            false, false, 0, null, false, 0, null, Bundle()
        ) as TvInputInfo
    }
}
