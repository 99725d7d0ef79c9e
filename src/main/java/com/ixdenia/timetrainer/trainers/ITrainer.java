package com.ixdenia.timetrainer.trainers;

import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

/**
 * Interface for a tempo trainer
 */
public interface ITrainer {

    /**
     * attempts to get the beat type. If a beat should be played this returns a SOUND
     * beat type. If no beat should be played, this will return a SILENT beat type
     *
     * @return the beat to be played
     */
    BeatInfo getBeat();

    /**
     * set the bpm
     *
     * @param bpm the value in beats per minute
     */

    void setBpm(int bpm);

    void setPaused(boolean paused);

    /**
     * Returns false when the settings are of another trainer's type. MetronomeTrainer accepts any
     * settings.
     */
    boolean updateSettings(ITrainerSettings settings);

    ITrainerSettings getSettings();

    void setAccent (int accent);

    /**
     * Restarts the trainer's progression but keeps its settings.
     */
    void reset();

    JSONObject getJSON();

    TrainerType getTrainerType();

    String getText();
}
