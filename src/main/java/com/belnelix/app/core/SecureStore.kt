/*
 * Keeps the session token in a SharedPreferences file of its own, opened in MODE_PRIVATE so only
 * this app can read it. It is plain private storage, not encrypted: no encryption library is on
 * the class path. init must run before get, set or remove.
 */
package com.belnelix.app.core

import android.content.Context
import android.content.SharedPreferences

object SecureStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("pucca.secure", Context.MODE_PRIVATE)
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
