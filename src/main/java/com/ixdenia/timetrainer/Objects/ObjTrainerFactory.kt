/*
 * Turns a TrainerType into a concrete TrainerBase subclass and holds a single current trainer. One
 * createTrainer overload wraps settings the caller already has, casting them to the settings class
 * for that type; the other builds a trainer with its no-argument constructor. Both overloads
 * return a TrainerMetronome for any type they do not list. The current trainer is only stored and
 * returned, and it stays null until setCurrentTrainer is called.
 */
package com.ixdenia.timetrainer.Objects

import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BarBreaksSettings
import com.ixdenia.timetrainer.trainers.ITrainerSettings
import com.ixdenia.timetrainer.trainers.RandomBeatDropSettings
import com.ixdenia.timetrainer.trainers.SpeedUpperSettings
import com.ixdenia.timetrainer.trainers_new.StepUpperSettings
import com.ixdenia.timetrainer.trainers_new.TrainerBarBreaks
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.trainers_new.TrainerMetronome
import com.ixdenia.timetrainer.trainers_new.TrainerRandomBeatDrop
import com.ixdenia.timetrainer.trainers_new.TrainerSpeedUpper
import com.ixdenia.timetrainer.trainers_new.TrainerStepUpper

object ObjTrainerFactory {

    private var currentTrainer: TrainerBase? = null


    // This one does not load the settings, cos the settings is already here
    fun createTrainer(settings: ITrainerSettings): TrainerBase {

        // Each cast throws ClassCastException if settings.type does not match the actual class of
        // settings. INTERPOLATOR is not listed here, so this overload returns a metronome for it.
        when (settings.type) {
            TrainerType.BAR_BREAKS -> {
                return TrainerBarBreaks( settings as BarBreaksSettings)
            }
            TrainerType.STEP_UPPER -> {
                return TrainerStepUpper( settings as StepUpperSettings )
            }
            TrainerType.RANDOM_BEAT_DROP -> {
                return TrainerRandomBeatDrop( settings as RandomBeatDropSettings)
            }
            TrainerType.SPEED_UPPER -> {
                return TrainerSpeedUpper( settings as SpeedUpperSettings)
            }
            else -> {}
        }
        // Reached for every type without a case above, including any METRONOME type.
        return TrainerMetronome();

    }

    fun createTrainer(trainerType: TrainerType): TrainerBase {

        when (trainerType) {
            TrainerType.BAR_BREAKS -> {
                return TrainerBarBreaks()
            }
            TrainerType.STEP_UPPER -> {
                return TrainerStepUpper()
            }
            // In this overload INTERPOLATOR produces a step-upper trainer, while the settings
            // overload gives it a metronome.
            TrainerType.INTERPOLATOR -> {
                return TrainerStepUpper()
            }
            TrainerType.RANDOM_BEAT_DROP -> {
                return TrainerRandomBeatDrop()
            }
            TrainerType.SPEED_UPPER -> {
                return TrainerSpeedUpper()
            }
            else -> {}
        }
        return TrainerMetronome();

    }
    fun getCurrentTrainer() : TrainerBase? {
        return currentTrainer;
    }
    /**
     * Accepts null, which clears the stored trainer.
     */
    fun setCurrentTrainer (currentTrainer: TrainerBase?) {
        this.currentTrainer = currentTrainer;
    }

}
