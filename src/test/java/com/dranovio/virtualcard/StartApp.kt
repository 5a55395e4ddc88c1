package com.dranovio.virtualcard

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: boots the app as Android does, through CardApplication and the manifest's
 * MAIN/LAUNCHER activity, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = Screens.app
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        Screens.settle()
        println("=== ${activity.title} ===")
        Screens.lines(activity.window.decorView).forEach(::println)
    }
}
