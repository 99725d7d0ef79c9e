/*
 * Mutes single beats at random: each getBeat draws a float and returns SILENT when the draw is at
 * or below the current mute ratio. In gradual mode the first getBeat starts a single-thread
 * scheduler that raises the ratio from 0 toward the target by 0.01 on each tick. Once the target
 * is reached the scheduler shuts down and getBeat returns STOP until reset. The ratio and the
 * started, paused and stopped flags are shared between the caller's thread and the scheduler
 * thread, which is why they are volatile or atomic.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.BeatType;
import com.ixdenia.timetrainer.app.enums.TrainerType;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class RandomBeatDropTrainer implements ITrainer {


    /**
     * current bpm
     */
    private int bpm;

    /**
     * target ratio we're aiming for
     */
    private float targetMutedBeatsRatio;

    /**
     * duration (in seconds) for gradual mode
     */
    private int durationInSeconds;

    /**
     * in gradual mode this is the calculated ratio, we start at 0 and increase from there
     */
    private volatile float mutedBeatsRatio;

    /**
     * random number generator
     */
    private Random rng = new Random();

    /**
     * indicates whether we're in gradual mode of not
     */
    private boolean gradual;

    /**
     * Set once the gradual ramp has been launched; cleared by reset, by the ramp finishing, and by
     * leaving gradual mode.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Pauses only the ramp; getBeat still draws beats while this is set.
     */
    private final AtomicBoolean paused = new AtomicBoolean();

    /**
     * Set when the ramp reaches its target; it makes getBeat return STOP until reset.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    private ScheduledExecutorService scheduler;

    /**
     * The default is non-gradual with a 0.1 ratio; the 300 second duration only matters if
     * updateSettings turns gradual mode on.
     */
    public RandomBeatDropTrainer() {
        bpm = 60;
        targetMutedBeatsRatio = .1f;
        durationInSeconds = 300;
        mutedBeatsRatio = 0.1f;
        gradual = false;
    }

    /**
     * The ratio is also the target. Leaves the duration at 0, so this form only suits non-gradual
     * use.
     */
    public RandomBeatDropTrainer(int bpm, float mutedBeatsRatio) {
        this.bpm = bpm;
        this.mutedBeatsRatio = mutedBeatsRatio;
        this.targetMutedBeatsRatio = mutedBeatsRatio;
        gradual = false;
    }

    /**
     * Gradual form: the ratio starts at 0, and the scheduler starts raising it once the first beat
     * is asked for.
     */
    public RandomBeatDropTrainer(int bpm, float targetMutedBeatsRatio, int durationInSeconds) {
        this.bpm = bpm;
        this.targetMutedBeatsRatio = targetMutedBeatsRatio;
        this.durationInSeconds = durationInSeconds;
        mutedBeatsRatio = 0;
        gradual = true;
    }

    @Override
    public BeatInfo getBeat() {

        if (stopped.get()) {
            return new BeatInfo(BeatType.STOP, bpm);
        }

        // The ramp starts on the first beat, and again on the first beat after reset clears
        // started.
        if (gradual) {
            if (!started.get()) {
                initGradualMode();
                startInGradualMode();
                started.set(true);
            }
        }

        // Example: a ratio of 0.1 mutes about one beat in ten.
        boolean silentBeat = rng.nextFloat() <= mutedBeatsRatio;

        return silentBeat ? new BeatInfo(BeatType.SILENT, bpm) : new BeatInfo(BeatType.SOUND, bpm);
    }

    private void initGradualMode() {
        // Shuts down any earlier ramp so that two schedulers never raise the ratio at the same
        // time.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        mutedBeatsRatio = 0f;

        scheduler = Executors.newSingleThreadScheduledExecutor();
    }


    public void startInGradualMode() {
        // One tick per 0.01 step: a duration of 300 s and a target of 0.1 give 300000 / 10 = 30000
        // ms, so about ten ticks reach the target near 300 s, and the next tick ends the ramp.
        final int waitTime = (int) (((float)durationInSeconds * 1000) / (targetMutedBeatsRatio * 100));

        scheduler.scheduleAtFixedRate(increaseRatio, waitTime, waitTime, TimeUnit.MILLISECONDS);
    }

    private Runnable increaseRatio = new Runnable() {

        @Override
        public void run() {
            // Catching matters here: a fixed-rate task that throws is not run again, so the ramp
            // would stop moving.
            try {
                // Returns early once the scheduler has been shut down.
                if (scheduler.isShutdown()) {
                    return;
                }

                increaseRatio();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void increaseRatio() {
            // A paused tick is skipped, not delayed, so each pause makes the ramp longer by whole
            // ticks.
            if (paused.get()) {
                return;
            }

            if (mutedBeatsRatio < targetMutedBeatsRatio) {
                mutedBeatsRatio += 0.01f;
            } else {
                // stopped is set before started is cleared, so a getBeat in between returns STOP
                // instead of starting a new ramp.
                stopped.set(true);
                started.set(false);
                scheduler.shutdown();
            }
        }

    };

    @Override
    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    @Override
    public void reset()
    {
        // Clearing both lets the next getBeat start a gradual ramp again from 0; the ratio itself
        // is reset by initGradualMode, not here.
        started.set(false);
        stopped.set(false);
    }

    @Override
    public boolean updateSettings (ITrainerSettings newSettings) {
        if (newSettings instanceof RandomBeatDropSettings) {
            RandomBeatDropSettings settings = (RandomBeatDropSettings) newSettings;
            gradual = settings.gradual;
            targetMutedBeatsRatio = settings.percentage;
            // While a gradual ramp runs, the current ratio is kept so the ramp carries on toward
            // the new target; otherwise the ratio jumps to the new percentage, and initGradualMode
            // sets it back to 0 if a gradual ramp then starts.
            if (!gradual || !started.get()) {
                mutedBeatsRatio = settings.percentage;
            }
            durationInSeconds = settings.duration;
            // Leaving gradual mode ends a running ramp, or its next tick would find the ratio at
            // the target and stop playback.
            if (!gradual && scheduler != null) {
                scheduler.shutdownNow();
                started.set(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public ITrainerSettings getSettings() {
        // Reports the target, not the current ramped ratio.
        return new RandomBeatDropSettings(targetMutedBeatsRatio, gradual, durationInSeconds);
    }

    /**
     * Beats are dropped one at a time, so the bar length plays no part.
     */
    @Override
    public void setAccent (int accent) {
    }

    @Override
    public JSONObject getJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.RANDOM_BEAT_DROP);
            json.put("gradual", gradual);
            json.put("targetMutedBeatsRatio", targetMutedBeatsRatio);
            json.put("durationInSeconds", durationInSeconds);
        } catch (Exception e) {
            Log.d("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    @Override
    public TrainerType getTrainerType() {
        return TrainerType.RANDOM_BEAT_DROP;
    }

    @Override
    public String getText() {
        // Shows the current ratio, so in gradual mode the text follows the ramp; minutes use
        // integer division, so 300 s gives 5.
        String text = "Random Beat Drop : " + (int) (mutedBeatsRatio * 100) + "%";
        if (gradual) text = text + " / " + durationInSeconds / 60 + " mins";
        return text;
    }
}
