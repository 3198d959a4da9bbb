/*
 * Reports device facts for a TV launcher: a persisted random install id, network state and IPv4
 * address, SoC name, a temperature estimate, and last known location with country code. The
 * temperature reading tries sources in a fixed order: known paths when the SoC name matches, then
 * thermal zones, then hwmon sensors, then the battery broadcast. Each stage returns -1 when it
 * finds nothing, and the first positive value wins. File reads go through safeReadText, which
 * turns a missing, unreadable or failing file into an empty string. The network and location
 * helpers catch exceptions and return "None", "N/A", false or null instead.
 */
package com.talronex.tvlauncher.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.io.File
import java.util.Locale

object DeviceUtils {
/**
 * The UUID is created on the first call and stored under "device_id" in the private "prefs" file,
 * so later calls return the same value until app data is cleared.
 */
fun getDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    var id = prefs.getString("device_id", null)
    if (id == null) {
        id = java.util.UUID.randomUUID().toString()
        prefs.edit { putString("device_id", id) }
    }
    return id
}

    fun isOnline(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false

            // Only Wi-Fi or Ethernet counts, so a network that has only cellular transport reports
            // false even when validated.
            val hasTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            // VALIDATED means the system confirmed internet reachability, so a connected Wi-Fi
            // behind a captive portal still returns false.
            val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            hasTransport && validated
        } catch (_: Exception) {
            false
        }
    }


    fun connectionType(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return "None"
            val caps = cm.getNetworkCapabilities(net) ?: return "None"

            // Ethernet is checked first, so a network that reports both transports is labelled
            // "Ethernet".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                else -> "Other"
            }
        } catch (_: Exception) {
            "None"
        }
    }

    fun getIpAddress(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return "N/A"
            val link: LinkProperties = cm.getLinkProperties(net) ?: return "N/A"

            val ipv4 = link.linkAddresses
                .firstOrNull { la ->
                    val host = la.address.hostAddress
                    // A literal containing ':' is IPv6, and a null host makes the comparison
                    // false, so that entry is skipped.
                    val isV4Literal = host?.contains(':') == false
                    isV4Literal && !la.address.isLoopbackAddress
                }
                ?.address
                ?.hostAddress

            // Якщо раптом нема з LinkProperties — спробуємо NetworkInterface як запасний
            ipv4.takeUnless { it.isNullOrBlank() } ?: run {
                // The fallback scans every interface rather than only the active network, so it
                // can return an address that belongs to a different interface.
                java.net.NetworkInterface.getNetworkInterfaces()?.toList()?.asSequence()
                    ?.flatMap { it.inetAddresses.asSequence() }
                    ?.firstOrNull { it is java.net.Inet4Address && !it.isLoopbackAddress }
                    ?.hostAddress ?: "N/A"
            }
        } catch (_: Exception) {
            "N/A"
        }
    }

    fun getSocName(): String {
        // 1) Пробуємо /proc/cpuinfo
        val cpuInfo = safeReadText("/proc/cpuinfo")
        if (cpuInfo.isNotEmpty()) {
            // Шукаємо перший рядок Hardware / Model / Processor
            for (line in cpuInfo.lines()) {
                // Lowercasing is used only for matching; the returned value keeps the file's
                // original case.
                val lower = line.lowercase()
                // The first matching line in file order wins; a bare number (the "processor : 0"
                // core index, x86's "model : 85") is passed over.
                if (lower.startsWith("hardware") || lower.startsWith("model") || lower.startsWith("processor")) {
                    val parts = line.split(":", limit = 2)
                    // limit = 2 keeps colons inside the value; "Hardware\t: abc" returns "abc",
                    // while "processor : 0" is skipped because its value parses as an Int.
                    if (parts.size == 2 && parts[1].trim().toIntOrNull() == null) return parts[1].trim()
                }
            }

            // Якщо нічого не знайшли – беремо перший непорожній рядок, обмежуємо до 80 символів
            val first = cpuInfo.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            // Reached only when no key line had a non-numeric value; the 80-character cap keeps a
            // long first line from flooding the UI.
            if (first.isNotBlank()) return first.take(80)
        }

        // 2) Пробуємо /proc/device-tree/model (часто на DTB-девайсах)
        val dtModel = safeReadText("/proc/device-tree/model").trim()
        if (dtModel.isNotEmpty()) return dtModel

        // 3) Fallback: Build.HARDWARE
        return Build.HARDWARE ?: "Unknown"
    }


    // --- Температура ---
    // Пріоритет:
    // 1) Відомі шляхи HiSilicon
    // 2) /sys/class/thermal/thermal_zone*/type,temp (CPU/GPU/PCB/SOC мають невеликий пріоритет, беремо максимум)
    // 3) /sys/class/hwmon/*/temp*_input (найбільше значення)
    // 4) Температура батареї
    fun getDeviceTemperature(context: Context): Float {
        // Визначаємо, чи це HiSilicon
        val soc = getSocName().lowercase()
        // Matching is by substring on the lowercased SoC name, and each call to this method reads
        // /proc/cpuinfo again.
        val maybeHiSilicon = listOf("hisilicon", "hi3751", "hi3751v811", "hi3798", "hi3716")
            .any { soc.contains(it) }

        if (maybeHiSilicon) {
            // Спочатку пробуємо відомі шляхи HiSilicon
            val hiC = readFirstValidTemp(
                "/proc/hisi/msp/pm_cpu",
                "/proc/hisi_thermal/thermal_zone0/temp",
                "/proc/driver/thermal/thermal_zone0/temp",
                "/proc/hi_temperature",
                "/sys/devices/virtual/thermal/thermal_zone0/temp",
                "/sys/devices/platform/hisi_thermal/thermal_zone0/temp",
                "/sys/class/thermal/thermal_zone0/temp"
            )
            if (hiC > 0f) return hiC
        }

        // Сканування /sys/class/thermal/thermal_zone*/
        val tzMax = scanThermalZonesMax()
        if (tzMax > 0f) return tzMax

        // Сканування /sys/class/hwmon/*/temp*_input
        val hwmonMax = scanHwmonMax()
        if (hwmonMax > 0f) return hwmonMax

        // Останній fallback — температура батареї (у десятих градуса)
        try {
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val t = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            // EXTRA_TEMPERATURE is in tenths of a degree, so 315 returns 31.5; a missing or zero
            // extra gives -1 and is skipped.
            if (t > 0) return t / 10f
        } catch (_: Exception) { /* ignore */ }

        // -1 means no source gave a positive reading, so callers must treat non-positive values as
        // unknown.
        return -1f
    }

    // --- HiSilicon/ інші: обхід thermal_zone* ---
    private fun scanThermalZonesMax(): Float {
        val root = File("/sys/class/thermal")
        if (!root.exists() || !root.isDirectory) return -1f
        var maxC = -1f
        // listFiles returns null when the directory can't be listed, and then no zone is scanned.
        root.listFiles { f -> f.isDirectory && f.name.startsWith("thermal_zone") }?.forEach { z ->
            val type = safeReadText(File(z, "type").absolutePath).trim().lowercase()
            val tempRaw = safeReadText(File(z, "temp").absolutePath).trim()
            val c = normalizeTempFromAny(tempRaw)
            if (c > 0f) {
                // у пріоритеті CPU/GPU; але зберігаємо максимум серед усіх
                val prio = when {
                    // type::contains matches substrings, so any zone type containing "ap" also
                    // gets the priority.
                    listOf("cpu", "gpu", "soc", "ap", "pcb").any(type::contains) -> 1f
                    else -> 0f
                }
                // Запам’ятовуємо максимум з маленьким пріоритетом
                maxC = maxOf(maxC, c + prio * 0.01f)
            }
        }
        // If no zone gave a positive reading, maxC stays at its initial -1 and this returns -1.
        return if (maxC.isInfinite() || maxC.isNaN() || maxC <= 0f) -1f else maxC
    }

    // --- hwmon ---
    private fun scanHwmonMax(): Float {
        val root = File("/sys/class/hwmon")
        if (!root.exists() || !root.isDirectory) return -1f
        var maxC = -1f
        root.listFiles { f -> f.isDirectory && f.name.startsWith("hwmon") }?.forEach { h ->
            h.listFiles { f -> f.name.startsWith("temp") && f.name.endsWith("_input") }?.forEach { tin ->
                val raw = safeReadText(tin.absolutePath).trim()
                // hwmon files usually hold millidegrees, for example 42000; normalizeTempFromAny
                // scales that to 42.0.
                val c = normalizeTempFromAny(raw)
                if (c > 0f) maxC = maxOf(maxC, c)
            }
        }
        return if (maxC.isInfinite() || maxC.isNaN() || maxC <= 0f) -1f else maxC
    }

    // --- helpers ---
    private fun readFirstValidTemp(vararg paths: String): Float {
        // Paths are tried in the order given, and the first one that yields a positive temperature
        // wins.
        for (p in paths) {
            val raw = safeReadText(p).trim()
            if (raw.isNotEmpty()) {
                val c = normalizeTempFromAny(raw)
                if (c > 0f) return c
            }
        }
        return -1f
    }

    // Приймає:
    // - "47000" -> 47.0°C (значення в мC)
    // - "47"    -> 47.0°C (значення в °C)
    // - "660"   -> 66.0°C (десяті градусів)
    // - "47x"   -> парсимо перше число з рядка
    private fun normalizeTempFromAny(input: String): Float {
        // Якщо яскраво число — парсимо
        val num = input.toFloatOrNull() ?: input.toLongOrNull()?.toFloat() ?: run {
            // Спробуємо витягнути перше число з рядка (напр., "47000 temp")
            val m = Regex("""(-?\d+\.?\d*)""").find(input)
            m?.groupValues?.getOrNull(1)?.toFloatOrNull() ?: return -1f
        }

        // The scale is chosen by magnitude: 47000 gives 47.0, 660 gives 66.0, and 47 stays 47.
        // Exactly 1000 falls into the tenths branch and gives 100.0. Negative values pass through
        // and then fail the callers' > 0 checks.
        return when {
            num > 1000f -> num / 1000f        // скоріш за все мілліградуси
            num > 100f  -> num / 10f          // десяті градуса
            else        -> num                // вже в градусах
        }
    }

    private fun safeReadText(path: String): String {
        return try {
            val f = File(path)
            // A missing or unreadable file returns "" just as a read failure does, so callers
            // can't tell these cases apart.
            if (!f.exists() || !f.canRead()) return ""
            // use closes the reader even when readText throws.
            f.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }
    }

    // --- Геолокація ---
    // Повертає останню відому локацію (GPS/NETWORK/PASSIVE)
    fun getLastKnownLocation(context: Context): Pair<Double, Double>? {
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough; with neither, no provider is queried.
        if (!hasFine && !hasCoarse) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )

        var best: Location? = null
        // The newest fix by Location.time wins across providers, regardless of its accuracy.
        for (p in providers) {
            try {
                val loc = lm.getLastKnownLocation(p)
                if (loc != null && (best == null || loc.time > best.time)) best = loc
            } catch (_: SecurityException) {
            } catch (_: Exception) {
            }
        }
        return best?.let { it.latitude to it.longitude }
    }

    // Геокодинг: коди типу "US", "CA", "DE"; якщо не вдалося — null
    fun getCountryCode(context: Context): String? {
        return try {
            val loc = getLastKnownLocation(context) ?: return null
            val geocoder = Geocoder(context, Locale.getDefault())
            // The synchronous getFromLocation blocks the calling thread until the geocoder
            // answers; at most one result is requested.
            val addr = geocoder.getFromLocation(loc.first, loc.second, 1)?.firstOrNull()
            addr?.countryCode
        } catch (_: Exception) {
            // Any failure, including a geocoder with no backend, yields null just as a missing
            // location does.
            null
        }
    }
}
