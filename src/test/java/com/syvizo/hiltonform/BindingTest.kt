/*
 * Checks the generated view bindings for the two layouts under Robolectric. Inflating must wire
 * each typed field to the view with the matching id and parent. bind() on a tree that lacks a
 * required id must throw a NullPointerException whose message names that id in full resource form.
 */
package com.syvizo.hiltonform

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvizo.hiltonform.databinding.ActivityMainBinding
import com.syvizo.hiltonform.databinding.ActivitySettingsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bindingsBindTheLayoutsAndNameAMissingView() {
        val inflater = LayoutInflater.from(app)
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.webView, main.webView.id)
        assertEquals(main.errorPanel, main.retryButton.parent)
        val settings = ActivitySettingsBinding.inflate(inflater)
        assertEquals(settings.modeGroup, settings.modeCloud.parent)
        assertEquals(R.id.testButton, settings.testButton.id)

        // A bare FrameLayout holds none of the main layout's ids, and the message the binding
        // raises for it names connectionSettingsButton.
        val missing = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(FrameLayout(app)) }
        assertEquals("Missing required view with ID: com.syvizo.hiltonform:id/connectionSettingsButton", missing.message)
        (settings.testButton.parent as ViewGroup).removeView(settings.testButton)
        // Only testButton is detached from the inflated settings tree, so every other lookup still
        // succeeds and the failure names exactly that id.
        val gone = assertThrows(NullPointerException::class.java) { ActivitySettingsBinding.bind(settings.root) }
        assertEquals("Missing required view with ID: com.syvizo.hiltonform:id/testButton", gone.message)
    }
}
