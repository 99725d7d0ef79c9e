/*
 * Robolectric tests that drive MainActivity through its buttons, dialogs and display. They check
 * the shared MetronomeController2 state, the labels shown, and the song saved under files/songs.
 * The audio tests compare captured PCM bytes against the raw click clips, so they depend on real
 * time passing while playback runs. The dialog tests also recreate the activity, as on rotation,
 * to check that a restored dialog still edits the current song.
 */
package com.ixdenia.timetrainer

import android.content.DialogInterface
import android.media.AudioManager
import android.preference.PreferenceManager
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.ixdenia.timetrainer.Displays.DisplayPendulum
import com.ixdenia.timetrainer.Displays.TapTempView
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.audio.BeatPlayer3
import com.ixdenia.timetrainer.dialogs.BeatToggleButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Parses the default song from the file the app saves it to, so tests can check what was
     * persisted.
     */
    private fun savedState(activity: MainActivity) =
            JSONObject(File(activity.filesDir, "songs/_defaultSong").readText())

    @Test
    fun openShowsTheDefaultSong() {
        val activity = startMain().get()
        assertEquals("Default", activity.text(R.id.textview_song_title))
        assertEquals("60", activity.text(R.id.display_pendulum_text_bpm))
        assertEquals("1:1", activity.text(R.id.btnBPM))
        assertEquals("100%", activity.text(R.id.btnVolume))
        assertEquals("Off", activity.text(R.id.btnTimer))
        assertEquals("Off", activity.text(R.id.btnTrainer))
        assertEquals("No Trainer", activity.text(R.id.txtSongTrainer))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.layout_display) is DisplayPendulum)
    }

    @Test
    fun playWritesTheClickAndStopWritesSilence() {
        val activity = startMain().get()
        val clip = activity.resources.openRawResource(R.raw.cowbell_secondary).readBytes()
        val play = activity.findViewById<ToggleButton>(R.id.btnPlay)!!
        val played = capturePcm(400) { play.performClick() }
        assertTrue(MetronomeController2.isPlaying())
        // With one beat per bar every click is the secondary clip, copied at full volume.
        assertTrue(played.contains(clip.copyOf(400)))

        play.performClick()
        assertFalse(MetronomeController2.isPlaying())
        // Sleeping first keeps sound from before the stop out of the second capture, which must be
        // non-empty and all zeros.
        Thread.sleep(200)
        val stopped = capturePcm(200) {}
        assertTrue(stopped.isNotEmpty() && stopped.all { it == 0.toByte() })
    }

    @Test
    fun barsAccentTheirFirstBeatWithDivisionClicksBetween() {
        val activity = startMain().get()
        // At 300 BPM a beat lasts 200 ms and two divisions split it into 100 ms clicks, so a
        // 4-beat bar is eight clicks, P D S D S D S D, and the next bar opens with P.
        MetronomeController2.suggestBpm(300)
        MetronomeController2.setAccent(4)
        MetronomeController2.setDivisions(2)
        // The first 64 bytes serve as each clip's signature when scanning the capture.
        fun clip(id: Int) = activity.resources.openRawResource(id).readBytes().copyOf(64)
        // Only the accent plays at full volume; the other beats and the divisions at the beat volume, 0.5
        val clips = mapOf('P' to clip(R.raw.cowbell_primary), 'S' to clip(R.raw.cowbell_secondary).atVolume(.5f),
                'D' to clip(R.raw.cowbell_division).atVolume(.5f))
        val played = capturePcm(1500) { MetronomeController2.setPlaying(true) }
        // Fewer divisions while playing lengthen the current one, and the clicks go on
        val after = capturePcm(600) { MetronomeController2.setDivisions(1) }
        MetronomeController2.setPlaying(false)
        assertTrue(after.any { it != 0.toByte() })
        // Slides over every offset and records the key of any clip whose 64 bytes match there, so
        // the string lists the clicks in the order played.
        val order = (0..played.size - 64).mapNotNull { i ->
            clips.entries.firstOrNull { (_, c) -> c.indices.all { played[i + it] == c[it] } }?.key
        }.joinToString("")
        // Passing order as the message shows the sequence found if the check fails.
        assertTrue(order, order.startsWith("PDSDSDSDP"))
    }

    @Test
    fun leavingTheScreenStopsPlayback() {
        val controller = startMain()
        controller.get().findViewById<ToggleButton>(R.id.btnPlay)!!.performClick()
        // Pausing and then stopping the activity, as when the user leaves, must turn playback off.
        controller.pause().stop()
        assertFalse(MetronomeController2.isPlaying())
    }

    @Test
    fun tempoButtonsStepByOneAndTenWithinRange() {
        val activity = startMain().get()
        val inc = activity.findViewById<Button>(R.id.incBpm)!!
        val dec = activity.findViewById<Button>(R.id.decBpm)!!
        inc.performClick()
        assertEquals(61, MetronomeController2.getBPM())
        // A long press on minus takes 61 to 51; then a click on minus and a long press on plus
        // give 50 and 60.
        dec.performLongClick()
        assertEquals(51, MetronomeController2.getBPM())
        dec.performClick()
        inc.performLongClick()
        assertEquals(60, MetronomeController2.getBPM())
        // Five long presses from 60 would reach 10, so ending at 20 shows the tempo stops at 20.
        repeat(5) { dec.performLongClick() }
        assertEquals(20, MetronomeController2.getBPM())
        MetronomeController2.suggestBpm(395)
        inc.performLongClick()
        // 395 + 10 would be 405, so 400 is the top of the range.
        assertEquals(400, MetronomeController2.getBPM())
        idle()
        assertEquals("400", activity.text(R.id.display_pendulum_text_bpm))
        // The title gains an asterisk once the tempo changes, and the new tempo is already in the
        // saved file.
        assertEquals("Default*", activity.text(R.id.textview_song_title))
        assertEquals(400, savedState(activity).getInt("bpm"))
    }

    @Test
    fun tapTempoSuggestsTheTappedBpmAndHides() {
        val activity = startMain().get()
        val display = activity.getCurrentDisplay()!!
        val tapView = activity.findViewById<TapTempView>(R.id.tap_tempo)!!
        // The first tap shows a prompt asking for two more; a tempo is suggested only on the third
        // tap.
        display.processSingleTap()
        assertEquals("2 more taps", tapView.text.toString())
        assertEquals(View.VISIBLE, tapView.visibility)
        Thread.sleep(500)
        display.processSingleTap()
        assertEquals("1 more tap", tapView.text.toString())
        Thread.sleep(500)
        display.processSingleTap()
        // Taps 500 ms apart are 120 BPM; the taps are timed by the wall clock.
        assertTrue(MetronomeController2.getBPM() in 90..120)
        assertEquals("Tap BPM : " + MetronomeController2.getBPM(), tapView.text.toString())
        // More than three seconds without taps must leave the prompt invisible.
        Thread.sleep(3300)
        idle()
        assertEquals(View.INVISIBLE, tapView.visibility)
    }

    @Test
    fun muteSilencesThePlayer() {
        val activity = startMain().get()
        val mute = activity.findViewById<ToggleButton>(R.id.btnMute)!!
        mute.performClick()
        assertTrue(playerMuted())
        mute.performClick()
        assertFalse(playerMuted())
    }

    private fun playerMuted(): Boolean {
        // Reads the private bplayer field of the controller, then the private muted flag of that
        // BeatPlayer3, by reflection.
        val player = MetronomeController2::class.java.getDeclaredField("bplayer")
                .apply { isAccessible = true }.get(MetronomeController2) as BeatPlayer3
        return BeatPlayer3::class.java.getDeclaredField("muted").apply { isAccessible = true }.getBoolean(player)
    }

    @Test
    fun beatsDialogSetsBeatsAndDivisions() {
        val controller = startMain()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.btnBPM)!!.performClick()
        idle()
        val dialog = latestAlert()
        dialog.findViewById<BeatToggleButton>(R.id.button_beats_4)!!.performClick()
        dialog.findViewById<BeatToggleButton>(R.id.button_divisions_2)!!.performClick()
        // 4 beats and 2 divisions show as 4:2 on the button, beats before divisions.
        assertEquals("4:2", activity.text(R.id.btnBPM))
        assertEquals(4, MetronomeController2.getBeat())
        assertEquals(2, MetronomeController2.getDivision())
        // 3/4 is the second signature
        dialog.findViewById<BeatToggleButton>(R.id.button_sigs_2)!!.performClick()
        // Picking 3/4 sets 3 beats, puts divisions back to 1, and selects the matching beats
        // button.
        assertEquals("3:1", activity.text(R.id.btnBPM))
        assertTrue(dialog.findViewById<BeatToggleButton>(R.id.button_beats_3)!!.isSelected)
        dialog.findViewById<AppCompatButton>(R.id.button_dialog_done)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)

        // A dialog that the system recreates, as on rotation, still edits the song
        activity.findViewById<Button>(R.id.btnBPM)!!.performClick()
        // recreate rebuilds the activity; the dialog found afterwards must act on the rebuilt
        // activity and the same song.
        val recreated = controller.recreate().get()
        idle()
        latestAlert().findViewById<BeatToggleButton>(R.id.button_beats_2)!!.performClick()
        assertEquals(2, MetronomeController2.getBeat())
        assertEquals("2:1", recreated.text(R.id.btnBPM))
    }

    @Test
    fun volumeDialogSetsMetronomeAndMasterVolume() {
        val activity = startMain().get()
        activity.findViewById<Button>(R.id.btnVolume)!!.performClick()
        idle()
        val dialog = latestAlert()
        // Setting progress fires the seek bar's listener, so the label and the controller update
        // at once.
        dialog.findViewById<SeekBar>(R.id.volumeSetterMetronome)!!.progress = 40
        assertEquals("40%", activity.text(R.id.btnVolume))
        assertEquals(40, MetronomeController2.getMetronomeVolume())
        // Master at 100 maps to the music stream's maximum, whatever that maximum is on the
        // device.
        dialog.findViewById<SeekBar>(R.id.volumeSetterMaster)!!.progress = 100
        val audio = activity.getSystemService(AudioManager::class.java)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun timerCountsDownAndStopsWithCompletedMessage() {
        val controller = startMain()
        val activity = controller.get()
        // commit writes the preference synchronously, so the completed message is turned on before
        // the timer runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(MainActivity.KEY_TIMER_COMPLETE, true).commit()
        activity.findViewById<Button>(R.id.btnTimer)!!.performClick()
        idle()
        val dialog = latestAlert()
        // The picker value is in minutes: 2 shows as 02:00 on the button.
        dialog.findViewById<NumberPicker>(R.id.number_picker_timer)!!.value = 2
        dialog.findViewById<SwitchCompat>(R.id.switch_timer_enabled)!!.performClick()
        dialog.findViewById<AppCompatButton>(R.id.button_dialog_done)!!.performClick()
        idle()
        assertEquals("02:00", activity.text(R.id.btnTimer))

        activity.findViewById<ToggleButton>(R.id.btnPlay)!!.performClick()
        // 30 s of idle time takes 2:00 to 1:30; a further 91 s passes the remaining 90 s, so
        // MainCountDownTimer.onFinish runs.
        idle(30_000)
        assertEquals("01:30", activity.text(R.id.btnTimer))
        idle(91_000)
        assertFalse(MetronomeController2.isPlaying())
        assertFalse(activity.findViewById<ToggleButton>(R.id.btnPlay)!!.isChecked)
        assertEquals("Timer Completed", latestAlert().title())

        // A timer dialog that the system recreates, as on rotation, still edits the song
        activity.findViewById<Button>(R.id.btnTimer)!!.performClick()
        controller.recreate()
        idle()
        val switch = latestAlert().findViewById<SwitchCompat>(R.id.switch_timer_enabled)!!
        switch.performClick()
        // The switch and bTimer must agree after the click, whichever way it toggled.
        assertEquals(switch.isChecked, MetronomeController2.bTimer)
    }

    @Test
    fun optionsMenuOpensSettings() {
        val activity = startMain().get()
        // clickMenuItem goes through onOptionsItemSelected with the settings id.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(ActivitySettings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
