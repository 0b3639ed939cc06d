/*
 * Lets the user pick a local or cloud connection mode, enter a host and port, find desks on the
 * local network and check that a server responds before saving. onCreate loads the saved mode and
 * URL from Prefs into the views, then sets up four handlers. The mode toggle swaps which fields
 * are shown. Discovery and testing do their network work on a plain background thread and send the
 * results back with runOnUiThread. Saving writes to Prefs and returns to MainActivity.
 * discoverLocalDesks sends one UDP datagram, collects replies for about 4.5 seconds, and returns
 * the matching desks sorted by workspace name.
 */
package com.syvizo.hiltonform

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val hostInput      = findViewById<EditText>(R.id.hostInput)
        val portInput      = findViewById<EditText>(R.id.portInput)
        val saveButton     = findViewById<Button>(R.id.saveButton)
        val testButton     = findViewById<Button>(R.id.testButton)
        val modeGroup      = findViewById<RadioGroup>(R.id.modeGroup)
        val modeLocal      = findViewById<RadioButton>(R.id.modeLocal)
        val modeCloud      = findViewById<RadioButton>(R.id.modeCloud)
        val localFields    = findViewById<LinearLayout>(R.id.localFields)
        val cloudHint      = findViewById<TextView>(R.id.cloudHint)
        val discoverButton = findViewById<Button>(R.id.discoverButton)
        val discoveryStatus = findViewById<TextView>(R.id.discoveryStatus)
        val discoveredList  = findViewById<LinearLayout>(R.id.discoveredList)
        // Kept so the lambdas below can reach the activity; inside the Button apply block, this
        // means the Button.
        val activity = this

        /* ── Restore saved state ── */
        val mode = Prefs.getConnectionMode(this)
        // Any stored mode other than MODE_CLOUD selects the local radio button.
        if (mode == Prefs.MODE_CLOUD) modeCloud.isChecked = true
        else modeLocal.isChecked = true

        // Shows the host and port fields only in local mode and the cloud hint only in cloud mode;
        // it runs once here and again on every radio change.
        fun updateModeUi() {
            val isCloud = modeCloud.isChecked
            localFields.visibility = if (isCloud) View.GONE    else View.VISIBLE
            cloudHint.visibility   = if (isCloud) View.VISIBLE else View.GONE
        }
        updateModeUi()

        /* If we have a saved URL, break it down for the IP/PORT fields */
        val saved = Prefs.getServerUrl(this)
        if (saved != null && mode == Prefs.MODE_LOCAL) {
            val trimmed = saved.removePrefix("http://").removePrefix("https://")
            val parts = trimmed.split(":")
            if (parts.isNotEmpty()) hostInput.setText(parts[0])
            if (parts.size > 1)     portInput.setText(parts[1])
        }

        /* ── Mode toggle ── */
        modeGroup.setOnCheckedChangeListener { _, _ -> updateModeUi() }

        /* ── Discover desks ── */
        discoverButton.setOnClickListener {
            // Disabled until the scan finishes, so the user can't start a second scan while one
            // runs; the old results are cleared before the scan starts.
            discoverButton.isEnabled = false
            discoveryStatus.setText(R.string.discovering_desks)
            discoveredList.removeAllViews()
            Thread {
                val desks = discoverLocalDesks()
                // Views may only be touched on the main thread, so the results are posted back
                // here.
                runOnUiThread {
                    discoverButton.isEnabled = true
                    discoveryStatus.text = if (desks.isEmpty()) {
                        activity.getString(R.string.no_desks_found)
                    } else {
                        resources.getQuantityString(
                            R.plurals.desks_found,
                            desks.size,
                            desks.size,
                        )
                    }
                    desks.forEach { desk ->
                        discoveredList.addView(Button(activity).apply {
                            text = activity.getString(R.string.use_desk, desk.workspace, desk.host)
                            isAllCaps = false
                            setOnClickListener {
                                hostInput.setText(desk.host)
                                // Locale.ROOT keeps the port as ASCII digits whatever the device
                                // locale is.
                                portInput.setText(String.format(Locale.ROOT, "%d", desk.port))
                                Toast.makeText(
                                    activity,
                                    activity.getString(R.string.secure_desk_selected),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        })
                    }
                }
            }.start()
        }

        /* ── Save ── */
        saveButton.setOnClickListener {
            val chosen = if (modeCloud.isChecked) Prefs.MODE_CLOUD else Prefs.MODE_LOCAL
            // The mode is saved every time; the server URL is only written in local mode, so in
            // cloud mode the last local URL stays in Prefs.
            Prefs.setConnectionMode(this, chosen)

            if (chosen == Prefs.MODE_LOCAL) {
                val url = Prefs.buildUrl(hostInput.text.toString(), portInput.text.toString())
                Prefs.setServerUrl(this, url)
            }

            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()

            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP reuses an existing MainActivity and drops anything above it; finish then
            // removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        /* ── Test ── */
        testButton.setOnClickListener {
            val testUrl = if (modeCloud.isChecked) {
                "https://cloud.example/health"
            } else {
                Prefs.buildUrl(hostInput.text.toString(), portInput.text.toString()) + "/api/lan/health"
            }
            // Stays disabled until the request ends and the result toast appears.
            testButton.isEnabled = false
            Thread {
                // Only a 2xx response counts as success; an exception from a bad URL, a timeout or
                // a refused connection gives false.
                val ok = try {
                    val conn = URL(testUrl).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 4000; conn.readTimeout = 4000; conn.requestMethod = "GET"
                        conn.connect()
                        conn.responseCode in 200..299
                    } finally { conn.disconnect() }
                } catch (_: Exception) { false }
                runOnUiThread {
                    testButton.isEnabled = true
                    Toast.makeText(this,
                        if (ok) R.string.test_ok else R.string.test_failed,
                        Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }

    /**
     * Any failure to create, bind or send on the socket returns an empty list, which the UI shows
     * as no desks found.
     */
    private fun discoverLocalDesks() = try {
        // Keyed by desk id, so repeat replies from one desk replace the earlier entry instead of
        // adding a duplicate.
        val desks = linkedMapOf<String, DiscoveredDesk>()
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.broadcast = true
            socket.bind(InetSocketAddress(0))
            val payload = "easyreg-discover-v1".toByteArray()
            socket.send(
                DatagramPacket(
                    payload,
                    payload.size,
                    InetAddress.getByName(Prefs.getDiscoveryAddress(this)),
                    37021,
                )
            )

            // Collect replies until the deadline.
            val deadline = System.currentTimeMillis() + 4_500L
            while (System.currentTimeMillis() < deadline) {
                // The wait is kept between 100 and 900 ms. With 4500 ms left, it waits 900. With
                // 50 ms left, it still waits 100, so the last receive can end up to 100 ms after
                // the deadline.
                socket.soTimeout = (deadline - System.currentTimeMillis())
                    .coerceAtLeast(100L)
                    .coerceAtMost(900L)
                    .toInt()
                // A receive timeout or a reply that isn't valid JSON is swallowed, and the loop
                // checks the deadline again.
                try {
                    val buf = ByteArray(8192)
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    val json = JSONObject(String(packet.data, 0, packet.length))
                    // A reply is accepted only when it has the expected protocol string, reports
                    // ready, and is in local sync mode.
                    if (
                        json.optString("protocol") == "easyreg-desk-v1" &&
                        json.optBoolean("ready") &&
                        json.optString("sync_mode") == "local"
                    ) {
                        val id = json.optString("id")
                        if (id.isBlank()) continue
                        // The host comes from the sender's address, not from the JSON. A missing
                        // port or workspace name falls back to 8443 or "Reception desk".
                        val host = packet.address.hostAddress ?: continue
                        desks[id] = DiscoveredDesk(
                            id = id,
                            host = host,
                            port = json.optInt("port", 8443),
                            workspace = json.optString("workspace_name", "Reception desk"),
                        )
                    }
                } catch (_: Exception) {}
            }
        }
        // Sorting ignores case, so "alpha" comes before "Beta".
        desks.values.sortedBy { it.workspace.lowercase(Locale.ROOT) }
    } catch (_: Exception) { emptyList() }
}
