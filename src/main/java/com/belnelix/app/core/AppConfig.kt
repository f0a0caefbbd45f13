package com.belnelix.app.core

import android.os.Build
import java.util.Locale

/**
 * Central app configuration. The base URL is resolved here from a single source.
 */
object AppConfig {

    /** Default API origin. */
    val defaultBaseUrl: String = "https://panel.store.example".trimEnd('/')

    /** Effective base URL (no trailing slash). */
    val baseUrl: String
        get() = Prefs.serverUrl?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: defaultBaseUrl

    /** API root, always ends in `/api/v1`. */
    val apiUrl: String get() = "$baseUrl/api/v1"

    val appVersion: String = "1.1.0"
    val buildNumber: Int = 1

    /** "Manufacturer Model" label of this device. */
    val deviceModel: String = run {
        val mfg = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.titlecase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        val combined = if (model.startsWith(mfg, ignoreCase = true)) model else "$mfg $model"
        combined.trim().take(60).ifEmpty { "Android" }
    }

    // --- Supplier barcode format -------------------------------------------------------
    // Optional fixed barcode prefix and the length of the suffix that follows it.
    const val BARCODE_PREFIX = ""
    const val BARCODE_SUFFIX_LENGTH = 6

    // --- Legal and support pages, resolved against baseUrl. ----------------------------
    val privacyUrl: String get() = "$baseUrl/gizlilik"
    val termsUrl: String get() = "$baseUrl/kosullar"
    val supportUrl: String get() = "$baseUrl/destek"

    /** Android install guide page. */
    val downloadPageUrl: String get() = "$baseUrl/indir"

    object Company {
        const val NAME = "Example Store"
        const val DEVELOPER_NAME = "exampledev"
        const val DEVELOPER_URL = "https://developer.example"
        const val LEGAL_NAME = "EXAMPLE TRADING LTD."
        const val ADDRESS = "Example Street No:1, Example City"
        // Empty when not provided.
        const val EMAIL = ""
        const val PHONE = ""
        const val WEBSITE = "https://www.store.example"
    }
}
