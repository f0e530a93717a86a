package com.obnevio.inspectonmobile

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host, Robolectric, from its launcher entry and prints what its screen
 * shows. Not one of the tests: run it with mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcherActivity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcherActivity, intent).setup().get()

        println("Address: " + activity.findViewById<EditText>(R.id.urlInput).text)
        println(activity.findViewById<TextView>(R.id.panelPageText).text)
        println(activity.findViewById<TextView>(R.id.panelStatusText).text)
    }
}
