package com.ixdenia.timetrainer

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun openShowsDefaultSong() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Default", activity.findViewById<TextView>(R.id.textview_song_title).text.toString())
        assertEquals("60", activity.findViewById<TextView>(R.id.bpmDisplay).text.toString())
        assertEquals("1:1", activity.findViewById<Button>(R.id.btnBPM).text.toString())
    }
}
