/*
 * Drives SettingsActivity under Robolectric. The saved connection mode and local address fill the
 * form, and the mode radios swap the local fields for the cloud hint. Save stores the choice and
 * opens the portal. Discovery and the connection test run against real loopback sockets on other
 * threads, so clickAndWait polls in real time and idles the main looper until the clicked button
 * is enabled again.
 */
package com.syvizo.hiltonform

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import desk.LanDesk
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun sendDiscoveryToThisMachine() = discoverOnThisMachine(app)

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun SettingsActivity.status() = findViewById<TextView>(R.id.discoveryStatus).text.toString()
    /**
     * Every child of the discovered list is cast to Button; a child of any other view type would
     * throw here.
     */
    private fun SettingsActivity.deskButtons() =
        findViewById<LinearLayout>(R.id.discoveredList).run { (0 until childCount).map { getChildAt(it) as Button } }
    private fun SettingsActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /** Clicks a button that stays disabled while its work runs, and waits for that work's end. */
    private fun SettingsActivity.clickAndWait(id: Int) {
        findViewById<View>(id).performClick()
        awaitEnabled(id)
    }

    private fun SettingsActivity.awaitEnabled(id: Int) {
        // After 10 s of real time it returns anyway, and the asserts that follow run on whatever
        // state the screen has reached.
        val deadline = System.currentTimeMillis() + 10_000
        while (!findViewById<View>(id).isEnabled && System.currentTimeMillis() < deadline) {
            // Sleeping lets the worker thread progress, and idling runs whatever it has posted to
            // the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun showsSavedModeAndLocalHostAndPort() {
        // Host and port are split out of the saved URL. In cloud mode the host field stays empty.
        Prefs.setServerUrl(app, "https://desk.local:9443")
        start().run {
            assertTrue(findViewById<RadioButton>(R.id.modeLocal).isChecked)
            assertEquals("desk.local", text(R.id.hostInput))
            assertEquals("9443", text(R.id.portInput))
        }
        Prefs.setConnectionMode(app, Prefs.MODE_CLOUD)
        start().run {
            assertTrue(findViewById<RadioButton>(R.id.modeCloud).isChecked)
            assertEquals("", text(R.id.hostInput))
        }
    }

    @Test
    fun modeSwitchShowsLocalFieldsOrCloudHint() {
        start().run {
            assertEquals(View.VISIBLE, visibility(R.id.localFields))
            assertEquals(View.GONE, visibility(R.id.cloudHint))
            findViewById<View>(R.id.modeCloud).performClick()
            assertEquals(View.GONE, visibility(R.id.localFields))
            assertEquals(View.VISIBLE, visibility(R.id.cloudHint))
            findViewById<View>(R.id.modeLocal).performClick()
            assertEquals(View.VISIBLE, visibility(R.id.localFields))
        }
    }

    @Test
    fun saveStoresModeAndUrlThenOpensPortal() {
        start().run {
            // The spaces around the host are trimmed before the URL is built.
            findViewById<EditText>(R.id.hostInput).setText(" desk.local ")
            findViewById<EditText>(R.id.portInput).setText("9443")
            findViewById<View>(R.id.saveButton).performClick()
            assertEquals("https://desk.local:9443", Prefs.getServerUrl(app))
            assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
            assertTrue(isFinishing)
        }
        start().run {
            // The new activity fills host and port from the URL saved above. Clearing the port
            // makes Save fall back to 8443.
            findViewById<EditText>(R.id.portInput).setText("")
            findViewById<View>(R.id.saveButton).performClick()
            assertEquals("https://desk.local:8443", Prefs.getServerUrl(app))
        }
        start().run {
            findViewById<View>(R.id.modeCloud).performClick()
            findViewById<View>(R.id.saveButton).performClick()
            assertEquals(Prefs.MODE_CLOUD, Prefs.getConnectionMode(app))
        }
    }

    @Test
    fun discoveredDeskFillsHostAndPortAndPassesTestConnection() {
        trustLanCa(app)
        // Port 0 makes the system pick a free port, which is closed again at once so that LanDesk
        // can serve on it.
        val port = ServerSocket(0).use { it.localPort }
        // Answers discovery on loopback and serves HTTPS on that port until use closes it.
        LanDesk("Front desk", "desk-1", port).use {
            start().run {
                clickAndWait(R.id.discoverButton)
                assertEquals("1 desk found", status())
                val desk = deskButtons().single()
                // The button text joins the workspace name with the address the reply came from.
                assertEquals("Use Front desk (127.0.0.1)", desk.text)
                desk.performClick()
                assertEquals("127.0.0.1", text(R.id.hostInput))
                assertEquals("$port", text(R.id.portInput))
                // trustLanCa at the start of this test is what lets the desk's certificate pass
                // here.
                clickAndWait(R.id.testButton)
                assertEquals(app.getString(R.string.test_ok), ShadowToast.getTextOfLatestToast())
            }
        }
        // The desk is closed by now, so the same host and port refuse the connection and the test
        // reports failure.
        start().run {
            findViewById<EditText>(R.id.hostInput).setText("127.0.0.1")
            findViewById<EditText>(R.id.portInput).setText("$port")
            clickAndWait(R.id.testButton)
            assertEquals(app.getString(R.string.test_failed), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun discoverySkipsOtherRepliesShowsEachDeskOnceSortedAndSaysWhenNoneFound() {
        // Builds one discovery reply. The defaults make a valid local desk, each case below spoils
        // one field, and no reply carries a port.
        fun reply(id: String, workspace: String, protocol: String = "easyreg-desk-v1", ready: Boolean = true, mode: String = "local") =
            """{"protocol":"$protocol","ready":$ready,"sync_mode":"$mode","id":"$id","workspace_name":"$workspace"}"""
        // Filtering is expected to drop the wrong protocol, the desk that is not ready, cloud mode
        // and the blank id, and to show the duplicate d only once. The rest are sorted by name
        // ignoring case: a plain sort would put Lobby first, because uppercase L sorts before
        // lowercase a.
        val replies = listOf(
            reply("a", "Other protocol", protocol = "easyreg-desk-v0"),
            reply("b", "Not ready", ready = false),
            reply("c", "Cloud desk", mode = "cloud"),
            reply(" ", "Blank id"),
            reply("d", "Lobby"),
            reply("d", "Lobby"),
            reply("e", "annex"),
        )
        start().run {
            // The test binds the discovery port itself so that it can read the ask and answer with
            // crafted replies; binding fails if anything else holds that port.
            DatagramSocket(InetSocketAddress("127.0.0.1", 37021)).use { desks ->
                findViewById<View>(R.id.discoverButton).performClick()
                // Waits up to 5 s for the app's ask and checks its exact payload.
                val ask = DatagramPacket(ByteArray(64), 64).also { desks.soTimeout = 5_000; desks.receive(it) }
                assertEquals("easyreg-discover-v1", String(ask.data, 0, ask.length))
                // Replies go back to the address the ask came from, where the activity is
                // listening.
                replies.forEach { desks.send(DatagramPacket(it.toByteArray(), it.length, ask.socketAddress)) }
                awaitEnabled(R.id.discoverButton)
            }
            assertEquals("2 desks found", status())
            assertEquals(
                listOf("Use annex (127.0.0.1)", "Use Lobby (127.0.0.1)"),
                deskButtons().map { it.text.toString() },
            )
            deskButtons()[1].performClick()
            // The replies carry no port, so choosing a desk fills in the default 8443.
            assertEquals("8443", text(R.id.portInput))

            // Nothing is bound to the discovery port any more, so a second search gets no replies,
            // reports none found and clears the earlier buttons.
            clickAndWait(R.id.discoverButton)
            assertEquals(app.getString(R.string.no_desks_found), status())
            assertEquals(0, deskButtons().size)
        }
    }
}
