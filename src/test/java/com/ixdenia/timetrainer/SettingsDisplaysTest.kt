/*
 * Robolectric tests that drive the settings screen and the main screen together. Each test starts
 * MainActivity through startMain, opens ActivitySettings, changes a spinner or switch, and then
 * checks what MetronomeController2, the default shared preferences or the shown display report.
 * startMain has to run before settings are opened, because it sets the process-wide controller up
 * again. idle() drains the main looper so that posted work, such as spinner listeners and fragment
 * swaps, has run before any assert. The display tests toggle playback and sample view fields
 * across real sleeps.
 */
package com.ixdenia.timetrainer

import android.preference.PreferenceManager
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import com.ixdenia.timetrainer.Displays.CircleDotsView
import com.ixdenia.timetrainer.Displays.DisplayCircleDots
import com.ixdenia.timetrainer.Displays.DisplayPendulum
import com.ixdenia.timetrainer.Displays.DisplaySegments
import com.ixdenia.timetrainer.Displays.SegmentView
import com.ixdenia.timetrainer.Displays.TapTempView
import com.ixdenia.timetrainer.Displays.TestView
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.SoundType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class SettingsDisplaysTest {

    /**
     * Read again on every use from the Robolectric application, which is the same store the
     * activities write to.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * setup() runs the whole start lifecycle, and the idle lets listeners posted during startup
     * run before the test touches the screen's views.
     */
    private fun openSettings(): ActivitySettings {
        val settings = Robolectric.buildActivity(ActivitySettings::class.java).setup().get()
        idle()
        return settings
    }

    @Test
    fun displayChosenInSettingsShowsOnReturn() {
        val controller = startMain()
        val activity = controller.get()
        // Each pass picks a row different from the one before it, so the shown display is replaced
        // on every pass, ending back on row 0.
        for ((position, type) in listOf(1 to DisplaySegments::class.java, 2 to DisplayCircleDots::class.java,
                0 to DisplayPendulum::class.java)) {
            // Taken before leaving, so the replaced fragment can still be inspected once the new
            // one is shown.
            val old = activity.getCurrentDisplay()!!
            controller.pause().stop()
            spinner(openSettings(), R.id.spinner_display_group, position)
            controller.restart().resume()
            idle()
            assertEquals(type, activity.supportFragmentManager.findFragmentById(R.id.layout_display)!!.javaClass)
            // The replaced display's update thread ends with it
            val writer = old.javaClass.getDeclaredField("writer").apply { isAccessible = true }.get(old)
            // The private writer executor is read by reflection, since the fragment exposes no
            // other way to see that its work stopped.
            assertTrue((writer as ExecutorService).isShutdown)
        }
    }

    @Test
    fun soundChosenInSettingsIsPlayedAndRemembered() {
        startMain()
        // Row 3 is expected to give SoundType.values()[3], so the spinner's rows follow the enum's
        // order.
        spinner(openSettings(), R.id.spinner_sound_group, 3)
        assertEquals(SoundType.values()[3], MetronomeController2.currentSelectedSound)
        // The first 400 bytes of this clip must appear somewhere in what is written during 400 ms
        // of playing.
        val clip = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.logic_secondary).readBytes()
        val played = capturePcm(400) { MetronomeController2.setPlaying(true) }
        MetronomeController2.setPlaying(false)
        assertTrue(played.contains(clip.copyOf(400)))
        // A second startMain clears bInitialised, so the sound seen afterwards must come from
        // stored state, and the settings spinner reopens on the same row.
        startMain()
        assertEquals(SoundType.values()[3], MetronomeController2.currentSelectedSound)
        assertEquals(3, openSettings().findViewById<Spinner>(R.id.spinner_sound_group)!!.selectedItemPosition)
    }

    @Test
    fun switchesStoreTheirSettings() {
        startMain()
        val settings = openSettings()
        // Both switches read false when unset, so one click each must store true.
        settings.findViewById<Switch>(R.id.switch_other_cap_songs)!!.performClick()
        settings.findViewById<Switch>(R.id.switch_other_timer_complete)!!.performClick()
        assertTrue(prefs.getBoolean(MainActivity.KEY_CAPITALIZE_SONG_NAMES, false))
        assertTrue(prefs.getBoolean(MainActivity.KEY_TIMER_COMPLETE, false))
    }

    @Test
    fun resetSongOnOpenDecidesWhatTheNextStartShows() {
        startMain()
        // This click turns the option off; the read uses true as its default, so false proves a
        // value was written.
        openSettings().findViewById<Switch>(R.id.switch_other_reset_song)!!.performClick()
        assertFalse(prefs.getBoolean(MainActivity.KEY_RESET_SONG_ON_OPEN, true))
        // BPM 90, accent 3 and divisions 2 are set so a restart can show whether they survive:
        // btnBPM shows them as accent:divisions, "3:2".
        MetronomeController2.suggestBpm(90)
        MetronomeController2.setAccent(3)
        MetronomeController2.setDivisions(2)

        var activity = startMain().get()
        assertEquals(90, MetronomeController2.getBPM())
        assertEquals("3:2", activity.findViewById<TextView>(R.id.btnBPM)!!.text.toString())

        // A second click turns the option back on, so the next start drops the song to 60 BPM and
        // "1:1".
        openSettings().findViewById<Switch>(R.id.switch_other_reset_song)!!.performClick()
        activity = startMain().get()
        assertEquals(60, MetronomeController2.getBPM())
        assertEquals("1:1", activity.findViewById<TextView>(R.id.btnBPM)!!.text.toString())
    }

    /** Samples a value of the display's view while playing and returns the distinct values it took. */
    private fun distinctWhilePlaying(activity: MainActivity, sample: () -> Any): Set<Any> {
        activity.findViewById<ToggleButton>(R.id.btnPlay)!!.performClick()
        val seen = HashSet<Any>()
        // Twelve samples 60 ms apart span about 720 ms of playing; sample values go into a
        // HashSet, so they need proper equality.
        repeat(12) { Thread.sleep(60); seen.add(sample()) }
        activity.findViewById<ToggleButton>(R.id.btnPlay)!!.performClick()
        return seen
    }

    private fun tapReachesTapTempo(activity: MainActivity) {
        // One tap on the display's root view starts tap tempo, which then asks for two more taps.
        activity.getCurrentDisplay()!!.view!!.performClick()
        assertEquals("2 more taps", activity.findViewById<TapTempView>(R.id.tap_tempo)!!.text.toString())
    }

    @Test
    fun pendulumShowsTheBpmSwingsAndTaps() {
        val activity = startMain().get()
        idle()
        // A fresh start shows the pendulum at 60 BPM.
        assertEquals("60", activity.findViewById<TextView>(R.id.display_pendulum_text_bpm)!!.text.toString())
        val pendulum = activity.findViewById<TestView>(R.id.test_view)!!
        // More than three distinct angles across the samples shows the pendulum is moving.
        assertTrue(distinctWhilePlaying(activity) { pendulum.mAngle }.size > 3)
        tapReachesTapTempo(activity)
    }

    @Test
    fun segmentsShowTheBpmMoveAndTap() {
        // Display type 1 selects segments, as in the first test; commit() writes synchronously, so
        // MainActivity sees the value when it starts.
        prefs.edit().putInt(MainActivity.KEY_DISPLAY_TYPE, 1).commit()
        val activity = startMain().get()
        // The tempo is raised to 300 BPM so that several beats fall inside the sampling window.
        MetronomeController2.suggestBpm(300)
        idle()
        assertEquals("300", activity.findViewById<TextView>(R.id.display_segments_text_bpm)!!.text.toString())
        val segments = activity.findViewById<SegmentView>(R.id.segment_view)!!
        assertTrue(distinctWhilePlaying(activity) { segments.currentBeat }.size > 1)
        tapReachesTapTempo(activity)
    }

    @Test
    fun circleDotsShowTheBpmAndMove() {
        prefs.edit().putInt(MainActivity.KEY_DISPLAY_TYPE, 2).commit()
        val activity = startMain().get()
        idle()
        assertEquals("60", activity.findViewById<TextView>(R.id.display_circledots_text_bpm)!!.text.toString())
        val dots = activity.findViewById<CircleDotsView>(R.id.circledots_view)!!
        // Positions are Floats; more than three distinct values and the range check below are both
        // required.
        val positions = distinctWhilePlaying(activity) { dots.currentBeatPosition }
        assertTrue(positions.size > 3)
        // The position within the beat, from the track's playhead
        assertTrue(positions.toString(), positions.all { it as Float in 0f..1f })
    }
}
