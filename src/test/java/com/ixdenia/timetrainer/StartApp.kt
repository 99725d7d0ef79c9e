package com.ixdenia.timetrainer

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host, Robolectric: the manifest's MAIN/LAUNCHER activity is looked up and
 * started, and what its main screen shows is printed. Run by the README's start command, not by
 * the test suite (surefire excludes it).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id)!!.text
        println("Started ${launcher.name}")
        println("Song title : ${text(R.id.textview_song_title)}")
        println("Trainer    : ${text(R.id.txtSongTrainer)}")
        println("BPM        : ${text(R.id.display_pendulum_text_bpm)}")
        println("Beats      : ${text(R.id.btnBPM)}")
        println("Volume     : ${text(R.id.btnVolume)}")
        println("Timer      : ${text(R.id.btnTimer)}")
        println("Trainer btn: ${text(R.id.btnTrainer)}")
        println("Play       : ${text(R.id.btnPlay)}")
    }
}
