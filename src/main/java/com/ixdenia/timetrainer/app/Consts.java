/*
 * Gathers shared constants: tempo and accent ranges with their defaults, volume limits, maximum
 * sound and tap lengths in milliseconds, display colors, the default sound and trainer, a log tag
 * and format strings for tempo, duration and percentage labels.
 */
package com.ixdenia.timetrainer.app;

import com.ixdenia.timetrainer.app.enums.SoundType;
import com.ixdenia.timetrainer.app.enums.TrainerType;

public final class Consts {

    /**
     * Each default lies within its range: 60 inside 20..400 BPM and accent 4 inside 0..16; with
     * MAX_VOLUME at 100, a volume of 50 is half.
     */
    public static final int
            WARNING_COLOR = 0xffffff00,
            THUMB_OFFSET = 1, // FIXME still works, but the offset can probably be calculated somehow

            INITIAL_BEAT_VOLUME = 50,
            INITIAL_ACCENT_VOLUME = 100,

            // todo test on other devices
            TAPS_TO_INTERPOLATE = 10,

            FLASH_LENGTH = 100,
            SPLASH_LENGTH = 500,

            MIN_BPM = 20,
            MAX_BPM = 400,
            DEFAULT_BPM = 60,

            MIN_ACCENT = 0,
            MAX_ACCENT = 16,
            DEFAULT_ACCENT = 4,

            MAX_VOLUME = 100,

            MAX_SOUND_LENGTH = 1000, // ms
            MAX_TAP_LENGTH = 2000, // ms


            NORMAL_COLOR = 0xffffffff;

    public static final SoundType DEFAULT_SOUND = SoundType.COWBELL;
    public static final TrainerType DEFAULT_TRAINER = TrainerType.TRAINER_OFF;
    public static final float DEFAULT_VOLUME = .5f;


    public static final long ERROR_NOTIFICATION_PERIOD = 2000;

    /**
     * Each format takes one value through %s, and %% prints a literal percent sign, so 75 gives
     * "75 %".
     */
    public static final String
            TAG = "TIME_TRAINER",   // DEBUG
            BPM_FORMAT = "%s BPM",
            DURATION_FORMAT = "%s min",
            PERCENTAGE_FORMAT = "%s %%";

    public static final int VERSION_IN_WHICH_THEY_FIXED_FUCKED_UP_SLIDER_THUMB_OFFSET = 8;
}
