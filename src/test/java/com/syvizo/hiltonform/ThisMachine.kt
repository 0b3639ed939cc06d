/*
 * Setup helpers shared by the Robolectric tests and LaunchApp. discoverOnThisMachine writes a
 * loopback discovery address into the app's preferences. trustLanCa installs a process-wide
 * default TLS socket factory that trusts the desks' CA. Both take effect only for work that starts
 * after they are called.
 */
package com.syvizo.hiltonform

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Points the app's desk discovery at this machine, where the tests and the start run a stand-in
 * desk, instead of the LAN broadcast address.
 */
fun discoverOnThisMachine(context: Context) {
    // commit writes synchronously and returns only when the write is done, so the value is saved
    // before any activity starts.
    context.getSharedPreferences("hiltonform", Context.MODE_PRIVATE)
        .edit().putString("discovery_address", "127.0.0.1").commit()
}

/**
 * Robolectric does not apply the manifest's network security config: this does the platform's
 * part, trusting the desks' CA from res/raw/easyreg_lan_ca for HTTPS.
 */
fun trustLanCa(context: Context) {
    val ca = context.resources.openRawResource(R.raw.easyreg_lan_ca).use {
        CertificateFactory.getInstance("X.509").generateCertificate(it)
    }
    val anchors = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // load(null, null) creates an empty in-memory store. It then holds only this CA, so only
        // chains that end at it are trusted.
        load(null, null)
        setCertificateEntry("easyreg_lan_ca", ca)
    }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(anchors) }
    val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    // This replaces the default for every HttpsURLConnection created later in the process, not
    // only the app's.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
}
