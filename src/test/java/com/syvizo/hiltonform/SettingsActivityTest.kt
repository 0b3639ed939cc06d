package com.syvizo.hiltonform

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun SettingsActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun showsSavedModeAndLocalHostAndPort() {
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
            findViewById<EditText>(R.id.hostInput).setText(" desk.local ")
            findViewById<EditText>(R.id.portInput).setText("9443")
            findViewById<View>(R.id.saveButton).performClick()
            assertEquals("https://desk.local:9443", Prefs.getServerUrl(app))
            assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
            assertTrue(isFinishing)
        }
        start().run {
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
}
