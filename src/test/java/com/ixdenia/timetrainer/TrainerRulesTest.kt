/*
 * Checks the trainers' beat rules by calling getBeat directly, with no audio. Each call advances
 * the trainer, so each expected list records the order in which beats come out. The lists encode
 * the rules: start bars then a solid and muted cycle, a rising muted ratio, a tempo ramp, and
 * steps that change at a time or bar boundary. Pausing and unpausing starts a new run.
 */
package com.ixdenia.timetrainer

import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.BeatType.SILENT
import com.ixdenia.timetrainer.app.enums.BeatType.SOUND
import com.ixdenia.timetrainer.app.enums.BeatType.STOP
import com.ixdenia.timetrainer.trainers_new.StepDetail
import com.ixdenia.timetrainer.trainers_new.TrainerBarBreaks
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.trainers_new.TrainerRandomBeatDrop
import com.ixdenia.timetrainer.trainers_new.TrainerSpeedUpper
import com.ixdenia.timetrainer.trainers_new.TrainerStepUpper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainerRulesTest {

    /**
     * Calls getBeat count times in order and keeps only each beat's type.
     */
    private fun beats(trainer: TrainerBase, count: Int): List<BeatType> = (1..count).map { trainer.getBeat().beatType }

    @Test
    fun barBreaksPlaysTheStartBarsThenCyclesSolidAndMutedBars() {
        // With 2 beats a bar: 2 start bars give 4 SOUND, 1 solid bar gives 2 SOUND, 2 muted bars
        // give 4 SILENT, then the cycle restarts with 2 SOUND.
        val pattern = TrainerBarBreaks(120).apply { accent = 2; barsSolidAtStart = 2; barsSolid = 1; barsMuted = 2 }
        assertEquals(listOf(SOUND, SOUND, SOUND, SOUND, SOUND, SOUND, SILENT, SILENT, SILENT, SILENT, SOUND, SOUND),
                beats(pattern, 12))

        // Random with a mute share of 1 silences every bar after the first bar of 2; with a share
        // of 0 nothing is silenced.
        val allMuted = TrainerBarBreaks(120).apply { accent = 2; setRandom(true); setBarMutePercentage(1f) }
        assertEquals(listOf(SOUND, SOUND, SILENT, SILENT, SILENT, SILENT), beats(allMuted, 6))
        val noneMuted = TrainerBarBreaks(120).apply { accent = 2; setRandom(true); setBarMutePercentage(0f) }
        assertEquals(List(6) { SOUND }, beats(noneMuted, 6))

        // While paused, getBeat returns SILENT.
        pattern.setPaused(true)
        assertEquals(SILENT, pattern.getBeat().beatType)
    }

    @Test
    fun randomBeatDropStopsAtItsDurationAndRampsWhenGradual() {
        // At 60 BPM, one beat a second: beats at t = 0, 1 and 2 are silent with ratio 1, and the
        // fourth, at the 3 s duration, stops.
        val drop = TrainerRandomBeatDrop().apply { bpm = 60; updateMutedBeatsRatio(1f); durationInSeconds = 3 }
        assertEquals(listOf(SILENT, SILENT, SILENT, STOP), beats(drop, 4))
        // starting again after the stop begins a new run
        drop.setPaused(true)
        drop.setPaused(false)
        assertEquals(SILENT, drop.getBeat().beatType)

        // Read after each of the first ten beats, the ratio climbs by 0.1 from 0; 1.0 remains
        // after the tenth beat, and the eleventh stops.
        val gradual = TrainerRandomBeatDrop(60, 1f, 10)
        val ratios = (1..10).map { gradual.getBeat(); gradual.mutedBeatsRatio }
        assertEquals(listOf(0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f), ratios)
        assertEquals(1.0, gradual.getTimeRemaining(), 1e-9)
        assertEquals(STOP, gradual.getBeat().beatType)
    }

    @Test
    fun speedUpperRampsToItsEndAndRestartsAfterFinishing() {
        val ramp = TrainerSpeedUpper(60, 90, 60)
        val bpms = ArrayList<Int>()
        var beat = ramp.getBeat()
        // The 1000-beat cap makes a trainer that never stops fail the test instead of hanging it.
        while (beat.beatType == SOUND && bpms.size < 1000) { bpms.add(beat.bpm); beat = ramp.getBeat() }
        assertEquals(60, bpms.first())
        assertEquals(89, bpms.last())
        // Comparing with the sorted copy requires the BPM never to fall.
        assertEquals(bpms.sorted(), bpms)
        assertEquals(STOP, beat.beatType)
        // The STOP beat carries the end tempo, 90, while the last sounding beat is at 89.
        assertEquals(90, beat.bpm)

        // Pausing and then unpausing restarts the ramp at 60.
        ramp.setPaused(true)
        ramp.setPaused(false)
        assertEquals(60, ramp.getBeat().bpm)
        // When start equals end, the very first beat is already STOP.
        assertEquals(STOP, TrainerSpeedUpper(90, 90, 60).getBeat().beatType)
    }

    @Test
    fun stepUpperStepsAtEachBoundaryAndStopsAfterTheLastStep() {
        val steps = TrainerStepUpper().apply {
            addStep(StepDetail(60, 3, 1, false))
            addStep(StepDetail(120, 2, 1, false))
        }
        // Timer duration is the sum of the step lengths: 3 + 2 = 5.
        assertEquals(5L, steps.getTimerDuration())
        val played = (1..9).map { steps.getBeat() }
        // 3 s at 60 (t = 0, 1, 2), then 120 from t = 3 in half seconds; a beat at t = 5 still
        // sounds, the next one stops
        assertEquals(listOf(60, 60, 60, 120, 120, 120, 120, 120, 120), played.map { it.bpm })
        assertEquals(SOUND, played[7].beatType)
        assertEquals(STOP, played[8].beatType)
    }

    @Test
    fun stepUpperBarStepsStepAtTheirBarBoundary() {
        // Bar-length steps are measured in beats of the accent set on MetronomeController2, so the
        // controller is started and given accent 4.
        startMain()
        MetronomeController2.setAccent(4)
        // 2 bars of 4 beats last 2 s at 240 BPM and 1 s at 480 BPM; the seconds fields are ignored
        val steps = TrainerStepUpper().apply {
            addStep(StepDetail(240, 60, 2, true))
            addStep(StepDetail(480, 15, 2, true))
        }
        // 2 s + 1 s = 3.
        assertEquals(3L, steps.getTimerDuration())
        val played = (1..18).map { steps.getBeat() }
        // 8 beats at 240, then 9 at 480, from t = 2 to t = 3 inclusive in eighths of a second; the
        // beat at t = 3 still sounds and the 18th stops.
        assertEquals(List(8) { 240 } + List(9) { 480 }, played.take(17).map { it.bpm })
        assertEquals(STOP, played[17].beatType)
    }
}
