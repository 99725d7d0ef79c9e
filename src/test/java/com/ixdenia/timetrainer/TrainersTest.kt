/*
 * Robolectric tests of choosing trainers, editing them on their screens, and letting them drive
 * playback. pickRow opens ActivityTrainers and clicks a row: row 0 is off, and rows 1 to 4 give
 * BBR, RBD, SPU and STU. Robolectric records the screen a click starts but does not open it, so
 * each editing screen is built directly and changes the trainer instance held by
 * MetronomeController2. Playback tests capture AudioTrack writes and spell out the beats from clip
 * prefixes.
 */
package com.ixdenia.timetrainer

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.AcitvityTrainerSpeedUpper
import com.ixdenia.timetrainer.trainers.ActivityStepUpperEdit
import com.ixdenia.timetrainer.trainers.ActivityTrainerBarBreaks
import com.ixdenia.timetrainer.trainers.ActivityTrainerBeatDrop
import com.ixdenia.timetrainer.trainers.ActivityTrainerStepUpper
import com.ixdenia.timetrainer.trainers.ActivityTrainers
import com.ixdenia.timetrainer.trainers_new.StepDetail
import com.ixdenia.timetrainer.trainers_new.TrainerBarBreaks
import com.ixdenia.timetrainer.trainers_new.TrainerRandomBeatDrop
import com.ixdenia.timetrainer.trainers_new.TrainerSpeedUpper
import com.ixdenia.timetrainer.trainers_new.TrainerStepUpper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrainersTest {

    /**
     * The resource the view's background was created from, which tells the purple style from the
     * plain one.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    /**
     * A new ActivityTrainers is built on every call, so each pick runs in a freshly set-up list.
     */
    private fun pickRow(position: Int): ActivityTrainers {
        val trainers = Robolectric.buildActivity(ActivityTrainers::class.java).setup().get()
        idle()
        trainers.findViewById<RecyclerView>(R.id.recyclerview_trainers)!!
                .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return trainers
    }

    @Test
    fun eachRowSetsItsTrainerOnTheMainScreen() {
        val controller = startMain()
        val activity = controller.get()
        val expected = listOf(1 to "BBR", 2 to "RBD", 3 to "SPU", 4 to "STU")
        for ((row, label) in expected) {
            // Leaving and later resuming the main screen mirrors a trip through the trainer list.
            controller.pause().stop()
            val trainers = pickRow(row)
            // Picking a row also opens that trainer's own screen.
            assertTrue(shadowOf(trainers).nextStartedActivity != null)
            controller.restart().resume()
            idle()
            assertEquals(label, activity.text(R.id.btnTrainer))
            // Any active trainer turns the trainer button purple.
            assertEquals(R.drawable.button_rounded_purple, background(activity.findViewById(R.id.btnTrainer)!!))
            assertEquals(MetronomeController2.getCurrentTrainer().getText(), activity.text(R.id.txtSongTrainer))
        }
        // Speed Upper owns the BPM
        pickRow(3)
        idle()
        // With Speed Upper chosen, the BPM buttons are disabled and the notice is shown.
        assertFalse(activity.findViewById<Button>(R.id.incBpm)!!.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textview_bpm_enabled)!!.visibility)

        // Row 0 turns the trainer off: the button returns to the plain background, BPM buttons
        // work again, and the notice is gone.
        pickRow(0)
        idle()
        assertEquals(TrainerType.TRAINER_OFF, MetronomeController2.getSelectedTrainerType())
        assertEquals("Off", activity.text(R.id.btnTrainer))
        assertEquals(R.drawable.button_rounded, background(activity.findViewById(R.id.btnTrainer)!!))
        assertTrue(activity.findViewById<Button>(R.id.decBpm)!!.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textview_bpm_enabled)!!.visibility)
    }

    @Test
    fun barBreaksScreenEditsTheTrainer() {
        val activity = startMain().get()
        val next = shadowOf(pickRow(1)).nextStartedActivity
        assertEquals(ActivityTrainerBarBreaks::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(ActivityTrainerBarBreaks::class.java).setup().get()
        val trainer = MetronomeController2.getCurrentTrainer() as TrainerBarBreaks
        // Each spinner row stands for one more than its position: start 1 gives 2 bars, solid 2
        // gives 3, and muted 3 gives 4.
        spinner(screen, R.id.spinner_bars_solid_at_start, 1)
        spinner(screen, R.id.spinner_bars_solid, 2)
        spinner(screen, R.id.spinner_bars_muted, 3)
        assertEquals(2, trainer.barsSolidAtStart)
        assertEquals("Bar Breaks : 2 solid : [ 3 solid : 4 muted ]", trainer.getText())
        // The mute-percentage row stays hidden until random is switched on; then it shows and the
        // solid-bars row hides.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.row_bar_mute_percentage)!!.visibility)

        screen.findViewById<Switch>(R.id.switch_bar_breaks_random)!!.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.row_bar_mute_percentage)!!.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.row_bars_solid)!!.visibility)
        // Position 3 gives 30%.
        spinner(screen, R.id.spinner_bar_mute_percentage, 3)
        assertEquals("Bar Breaks : 2 solid : [ Random : 30% ]", trainer.getText())

        // Done returns to MainActivity; updateSongDeets is called by hand because that activity is
        // not actually resumed.
        shadowOf(screen).clickMenuItem(R.id.action_done_trainer)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        activity.updateSongDeets()
        assertEquals("Bar Breaks : 2 solid : [ Random : 30% ]", activity.text(R.id.txtSongTrainer))
    }

    @Test
    fun beatDropScreenEditsTheTrainer() {
        startMain()
        val next = shadowOf(pickRow(2)).nextStartedActivity
        assertEquals(ActivityTrainerBeatDrop::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(ActivityTrainerBeatDrop::class.java).setup().get()
        val trainer = MetronomeController2.getCurrentTrainer() as TrainerRandomBeatDrop
        // Position 4 gives 40%; the duration row appears only once gradual is on.
        spinner(screen, R.id.spinner_beat_drop_percentage, 4)
        assertEquals("Random Beat Drop : 40%", trainer.getText())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.row_beat_drop_duration)!!.visibility)
        screen.findViewById<Switch>(R.id.switch_beat_drop_gradual)!!.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.row_beat_drop_duration)!!.visibility)
        // Position 2 gives "3 mins", and a gradual trainer takes over the timer.
        spinner(screen, R.id.spinner_beat_drop_duration, 2)
        assertEquals("Random Beat Drop : 40% / 3 mins", trainer.getText())
        assertTrue(trainer.controlsTimer())
    }

    @Test
    fun speedUpperScreenEditsTheTrainer() {
        startMain()
        val next = shadowOf(pickRow(3)).nextStartedActivity
        assertEquals(AcitvityTrainerSpeedUpper::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(AcitvityTrainerSpeedUpper::class.java).setup().get()
        // Tempo rows sit 6 below their BPM, so 74 gives 80 and 114 gives 120; duration position 4
        // gives 5 mins.
        spinner(screen, R.id.spinner_start_tempo, 74)
        spinner(screen, R.id.spinner_end_tempo, 114)
        spinner(screen, R.id.spinner_practice_duration, 4)
        assertEquals("Speed Upper : 80 bpm -> 120 bpm [5 mins]", MetronomeController2.getCurrentTrainer().getText())
    }

    @Test
    fun stepUpperAddsEditsDeletesAndReordersSteps() {
        startMain()
        val next = shadowOf(pickRow(4)).nextStartedActivity
        assertEquals(ActivityTrainerStepUpper::class.java.name, next.component!!.className)
        val trainer = MetronomeController2.getCurrentTrainer() as TrainerStepUpper
        // The controller is kept so the screen can later be cycled through its lifecycle.
        val controller = Robolectric.buildActivity(ActivityTrainerStepUpper::class.java).setup()
        val screen = controller.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.textview_step_upper_empty)!!.visibility)

        for (bpm in listOf(80, 100)) {
            screen.findViewById<View>(R.id.floatingActionButton)!!.performClick()
            // The edit screen is built from the intent the list screen started.
            val edit = Robolectric.buildActivity(ActivityStepUpperEdit::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            // Position bpm - 40 selects the BPM, so 80 is position 40; duration position 3 gives
            // 60 s.
            spinner(edit, R.id.spinner_step_bpm, bpm - 40)
            spinner(edit, R.id.spinner_step_duration, 3)
            edit.findViewById<Button>(R.id.button_create_step)!!.performClick()
            assertTrue(edit.isFinishing)
        }
        assertEquals(listOf(StepDetail(80, 60, 1, false), StepDetail(100, 60, 1, false)), trainer.steps)
        // Cycling to resume makes the screen reload its steps, hiding the empty notice.
        controller.pause().stop().restart().start().resume()
        idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.textview_step_upper_empty)!!.visibility)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview_steps)!!
        assertEquals("80 bpm - 60s", list.findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<TextView>(R.id.textview_step_title).text.toString())

        // tap edits
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val edit = Robolectric.buildActivity(ActivityStepUpperEdit::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Switching to a bar duration with position 3 makes the first step 4 bars.
        edit.findViewById<Switch>(R.id.switch_step_duration_bars)!!.performClick()
        spinner(edit, R.id.spinner_step_duration_bars, 3)
        edit.findViewById<Button>(R.id.button_create_step)!!.performClick()
        assertEquals(StepDetail(80, 60, 4, true), trainer.steps[0])

        // drag reorders, swipe deletes after confirmation
        val callback = touchCallback(list)
        // Moving row 0 onto row 1 swaps the two steps in the trainer's list.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf(100, 80), trainer.steps.map { it.bpm })
        idle()
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Declining keeps both steps; the next two confirmed swipes delete them one by one, and
        // then the empty notice shows.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, trainer.steps.size)
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(80), trainer.steps.map { it.bpm })
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.textview_step_upper_empty)!!.visibility)
    }

    /** Plays at 400 BPM for the given time; one letter a beat: P or S for the clip it starts with, _ for silence. */
    private fun playBeats(millis: Long): String {
        // The first 64 bytes of a clip serve as its fingerprint.
        fun clip(id: Int) = RuntimeEnvironment.getApplication().resources.openRawResource(id).readBytes().copyOf(64)
        // The secondary clip is compared at half volume, in the form the player writes it.
        val clips = mapOf('P' to clip(R.raw.cowbell_primary), 'S' to clip(R.raw.cowbell_secondary).atVolume(.5f))
        // Players of earlier tests keep writing silence on their own tracks; the one that sounds is this test's.
        val tracks = captureWrites(millis) { MetronomeController2.setPlaying(true) }
        // Picks the first track holding any non-zero byte; if every track is silent, the first
        // track stands in.
        val played = tracks.firstOrNull { track -> track.any { w -> w.any { it != 0.toByte() } } } ?: tracks.first()
        // Each group of three writes is one beat; its first write's first 64 bytes pick the
        // letter, or '_' when they match neither clip.
        return played.chunked(3).joinToString("") { beat ->
            (clips.entries.firstOrNull { (_, c) -> beat[0].copyOf(64).contentEquals(c) }?.key ?: '_').toString()
        }
    }

    @Test
    fun barBreaksMutesWholeBarsOfTheSongsBeats() {
        startMain()
        // At 400 BPM with accent 3, row 1's default Bar Breaks gives one bar of three with the
        // primary click first.
        MetronomeController2.suggestBpm(400)
        MetronomeController2.setAccent(3)
        pickRow(1)
        val beats = playBeats(3000)
        MetronomeController2.setPlaying(false)
        // 1 solid bar at start, then [1 solid : 1 muted], in bars of 3
        assertTrue(beats, beats.startsWith("PSSPSS___PSS___"))
    }

    @Test
    fun randomBeatDropDropsBeatsAndStopsAfterItsDuration() {
        val activity = startMain().get()
        MetronomeController2.suggestBpm(400)
        // Ratio 1 silences every beat, and the 1 s duration stops playback well within the 2 s
        // capture.
        MetronomeController2.setSelectedTrainer(TrainerRandomBeatDrop().apply { bpm = 400; updateMutedBeatsRatio(1f); durationInSeconds = 1 })
        val beats = playBeats(2000)
        assertTrue(beats, beats.length > 3 && beats.all { it == '_' })
        assertFalse(MetronomeController2.isPlaying())
        // The idle lets the stop reach the play toggle, which then shows unchecked.
        idle()
        assertFalse(activity.findViewById<android.widget.ToggleButton>(R.id.btnPlay)!!.isChecked)
    }

    @Test
    fun speedUpperRampsTheBpmAndCountsDownOnTheTimerButton() {
        val activity = startMain().get()
        pickRow(3)
        val trainer = MetronomeController2.getCurrentTrainer() as TrainerSpeedUpper
        trainer.updateStartBPM(300)
        trainer.updateEndBPM(400)
        trainer.durationInSeconds = 60
        // Applied after the trainer is edited in place and before playback starts.
        MetronomeController2.setChangedAndReset()
        MetronomeController2.setPlaying(true)
        idle()
        // The timer button shows the trainer's 60 s as "01:00" with the purple background.
        assertEquals("01:00", activity.text(R.id.btnTimer))
        assertEquals(R.drawable.button_rounded_purple, background(activity.findViewById(R.id.btnTimer)!!))
        // The real sleep lets the player thread run; idle(1000) advances the looper's clock so the
        // countdown updates.
        Thread.sleep(1500)
        idle(1000)
        assertTrue(MetronomeController2.getBPM() > 300)
        // Comparing strings works here because "mm:ss" is zero-padded.
        assertTrue(activity.text(R.id.btnTimer) < "01:00")
        // the trainer owns the timer, so its dialog stays closed
        activity.findViewById<Button>(R.id.btnTimer)!!.performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("timer"))
        MetronomeController2.setPlaying(false)
    }

    @Test
    fun stepUpperStepsTheBpmThenStops() {
        startMain()
        // Two 1 s steps at 300 and then 400 BPM: after 1.5 s the tempo is 400, and after 3 s
        // playback has stopped.
        MetronomeController2.setSelectedTrainer(TrainerStepUpper().apply {
            addStep(StepDetail(300, 1, 1, false))
            addStep(StepDetail(400, 1, 1, false))
        })
        MetronomeController2.setPlaying(true)
        Thread.sleep(1500)
        assertEquals(400, MetronomeController2.getBPM())
        Thread.sleep(1500)
        assertFalse(MetronomeController2.isPlaying())
    }
}
