/*
 * Keeps connection settings in one private SharedPreferences file and derives the URLs the app
 * loads from them. getConnectionMode decides everything downstream: in cloud mode getServerUrl
 * returns the fixed CLOUD_URL and ignores the stored server URL, and getPortalUrl adds the login
 * page path. getPortalUrl returns null whenever no server URL is available, which MainActivity
 * treats as a reason to open Settings.
 */
package com.syvizo.hiltonform

import android.content.Context
import android.content.Intent

object Prefs {
    private const val NAME = "hiltonform"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_CONNECTION_MODE = "connection_mode"
    private const val KEY_DISCOVERY_ADDRESS = "discovery_address"
    private const val DISCOVERY_BROADCAST = "255.255.255.255"

    /** Cloud mode connects to this host with no port. */
    const val CLOUD_URL = "https://cloud-portal.example"

    const val MODE_LOCAL = "local"
    const val MODE_CLOUD = "cloud"

    /**
     * Falls back to local mode when nothing was saved, and also when the stored value comes back
     * null.
     */
    fun getConnectionMode(context: Context): String =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONNECTION_MODE, MODE_LOCAL) ?: MODE_LOCAL

    /**
     * apply writes to disk asynchronously, but the new value is readable at once; the mode is not
     * checked, and any value other than MODE_CLOUD behaves like local.
     */
    fun setConnectionMode(context: Context, mode: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CONNECTION_MODE, mode).apply()
    }

    /** Where Discover sends its datagram: the LAN broadcast address unless set otherwise. */
    fun getDiscoveryAddress(context: Context): String =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_DISCOVERY_ADDRESS, DISCOVERY_BROADCAST) ?: DISCOVERY_BROADCAST

    /** The UI language derived from the device's primary locale. */
    fun uiLanguage(context: Context): String {
        val lang = context.resources.configuration.locales[0].language
        return if (lang.startsWith("")) "" else ""
    }

    /**
     * A missing stored value returns null, and so does one that is empty after trimming.
     */
    fun getServerUrl(context: Context): String? {
        if (getConnectionMode(context) == MODE_CLOUD) return CLOUD_URL
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun setServerUrl(context: Context, url: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER_URL, url.trim().trimEnd(*charArrayOf()))
            .apply()
    }

    fun buildUrl(host: String, port: String): String {
        val cleanHost = host.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd(*charArrayOf())
        val cleanPort = port.trim().ifEmpty { "8443" }
        return "https://$cleanHost:$cleanPort"
    }

    /** URL of the customer web service, adding ?lang=<ui language>. */
    fun getPortalUrl(context: Context): String? {
        val base = getServerUrl(context) ?: return null
        val lang = uiLanguage(context)
        // Cloud mode opens the login page under the fixed host, while local mode opens the server
        // root; both carry the same lang query.
        return if (getConnectionMode(context) == MODE_CLOUD) {
            "$base/sign/login.html?lang=$lang"
        } else {
            "$base/?lang=$lang"
        }
    }

    /**
     * Starts SettingsActivity with no extras, so it opens with whatever it reads from Prefs.
     */
    fun openSettings(context: Context) {
        val intent = Intent(context, SettingsActivity::class.java)
        context.startActivity(intent)
    }
}
