package com.ixdenia.timetrainer.trainers;

import com.ixdenia.timetrainer.app.enums.BeatType;

/**
 * Information on the current beat to be played
 */
public final class BeatInfo {

    private final BeatType beatType;

    /**
     * Current bpm
     */
    private final int bpm;


    /**
     * Both fields are final, and the trainers create a new instance for every beat.
     */
    public BeatInfo(BeatType beatType, int bpm) {
        this.beatType = beatType;
        this.bpm = bpm;
    }

    public int getBpm()
    {
        return bpm;
    }

    public BeatType getBeatType() {
        return beatType;
    }
}
