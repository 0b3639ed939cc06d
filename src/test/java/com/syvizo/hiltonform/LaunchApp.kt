/*
 * Drives the whole app inside Robolectric as a text console. launch() points discovery at this
 * machine and trusts the LAN CA before any screen opens. follow() walks the chain of activities
 * each screen starts. print() and visibleTexts() render every shown text view. After each click
 * the main looper is idled in real time, so work from other threads can post its results before
 * the screen is read.
 */
package com.syvizo.hiltonform

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, with Robolectric as its host (not one of the tests; see the README): launches
 * the launcher activity that the manifest names, follows the screens it opens and prints the one
 * it ends on. -Dclick="Label,…" then clicks those buttons in turn, printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Both run before the first activity starts, so whatever the opening screens do already
        // reaches this machine and trusts its CA.
        discoverOnThisMachine(app)
        trustLanCa(app)
        var activity = follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        print(activity)
        // With no click property the empty string splits to one blank entry, which the filter
        // drops, so the run only prints the opening screen.
        System.getProperty("click").orEmpty().split(",").filter { it.isNotBlank() }.forEach { label ->
            val button = visibleTexts(activity.window.decorView).first { it.text.toString() == label }
            println("-- click \"$label\"")
            // Reset, so the toast printed after this click is one the click raised and not one
            // left from an earlier click.
            ShadowToast.reset()
            button.performClick()
            // Fifty rounds of a 100 ms sleep and an idle give other threads about five seconds of
            // wall time to post back to the main looper.
            repeat(50) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            // A click that started an activity moves the console to it, and to any activity that
            // one starts in turn; otherwise the current activity stays.
            activity = shadowOf(activity).nextStartedActivity?.let(::follow) ?: activity
            print(activity)
            ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        }
    }

    /** Starts the activity that intent names, then each one that the activity on screen starts. */
    private fun follow(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Recurses until the set-up activity starts nothing else, and returns the last one in the
        // chain.
        return shadowOf(activity).nextStartedActivity?.let(::follow) ?: activity
    }

    private fun print(activity: Activity) {
        println("${activity.javaClass.simpleName}: ${activity.title}")
        visibleTexts(activity.window.decorView).forEach { view ->
            val check = if (view is CompoundButton) if (view.isChecked) "(*) " else "( ) " else ""
            val text = view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotEmpty()) println("  $check$text")
        }
    }

    /**
     * Depth-first in child order. isShown also checks the ancestors, so a hidden container drops
     * its whole subtree.
     */
    private fun visibleTexts(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
