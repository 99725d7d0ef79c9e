/*
 * Raises the tempo in a straight line from a start bpm to an end bpm over a set time. Each getBeat
 * returns a beat at the current whole bpm, then adds that beat's length in seconds to an elapsed
 * time and works out the new tempo from it, so the ramp follows the time the played beats take.
 * Once the tempo reaches the end bpm it returns STOP and marks itself finished; reset, or
 * unpausing after the finish, starts the ramp over.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.BeatType;
import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public class SpeedUpperTrainer implements ITrainer {

    public int startBpm;
    private int bpm;
    public int endBpm;
    public int durationInSeconds;
    public boolean started = false;
    public boolean paused = false;
    public boolean finished = false;
    /**
     * Seconds covered by the beats returned so far.
     */
    private double currentTime = 0;
    /**
     * The exact ramp tempo; bpm holds its truncated whole value.
     */
    private double currentBPM = 0;
    private int delta;

    public SpeedUpperTrainer() {
        startBpm = 60;
        bpm = startBpm;
        endBpm = 90;
        durationInSeconds = 60;
        currentTime = 0;
        currentBPM = startBpm;
    }

    public SpeedUpperTrainer(int startBpm, int endBpm, int durationInSeconds) {
        this.startBpm = startBpm;
        this.bpm = startBpm;
        this.endBpm = endBpm;
        this.durationInSeconds = durationInSeconds;
        currentTime = 0;
        currentBPM = this.startBpm;
    }

    @Override
    public BeatInfo getBeat() {

        if (!started) {
            started = true;
        }

        bpm = (int)currentBPM;
        // If the start is at or above the end, the first call already stops.
        if (bpm >= endBpm) {
            finished = true;
            return new BeatInfo (BeatType.STOP,endBpm);
        } else {
            BeatInfo beat = new BeatInfo(BeatType.SOUND, bpm);
            // Example with 60 to 90 bpm over 60 s: the first beat at 60 bpm adds 1 s, giving 60 +
            // 1 * 30 / 60 = 60.5; the second beat still plays at 60 and moves the time to 2 s and
            // the tempo to 61.
            double step = 60.0 / bpm;
            currentTime = currentTime + step;
            // Clamped to the start and end bpm, so the ramp never drops below the start or passes
            // the end.
            currentBPM = Math.max (startBpm, Math.min (endBpm, startBpm + ((currentTime*(endBpm-startBpm))/durationInSeconds)));;
            return beat;
        }
    }

    @Override
    public void setBpm(int bpm) {
        // The tempo comes from the ramp, so bpm changes from outside are ignored.
        return;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // Resuming after the ramp has finished starts it again from the start bpm.
        if ((!this.paused) && this.finished) {
            reset();
        }
    }

    @Override
    public void setAccent (int accent) {
        return;
    };

    @Override
    public void reset() {
        started = false;
        finished = false;
        bpm = startBpm;
        currentTime = 0;
        currentBPM = startBpm;
    }

    @Override
    public boolean updateSettings(ITrainerSettings newSettings)
    {
        if (newSettings instanceof SpeedUpperSettings) {
            SpeedUpperSettings settings = (SpeedUpperSettings) newSettings;
            // Only the limits change; the elapsed time and current tempo stay until reset, so the
            // next beat works out its tempo on the new line from the time already played.
            startBpm = settings.startBPM;
            endBpm = settings.endBPM;
            durationInSeconds = settings.duration;
            return true;
        }

        return false;
    }

    @Override
    public ITrainerSettings getSettings() {
        return new SpeedUpperSettings(startBpm, endBpm, durationInSeconds);
    }



    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.SPEED_UPPER);
            json.put("startBPM", startBpm);
            json.put("endBPM", endBpm);
            json.put("duration", durationInSeconds);
        } catch (Exception e) {
            Log.d ("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    @Override
    public TrainerType getTrainerType() {
        return TrainerType.SPEED_UPPER;
    }

    @Override
    public String getText() {
        return "Speed Upper";
    }
}
