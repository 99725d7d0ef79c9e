/*
 * Trainer that keeps the base's every-beat sound but reports the INTERPOLATOR type and claims the
 * timer through controlsTimer.
 */
package com.ixdenia.timetrainer.trainers_new

import com.ixdenia.timetrainer.app.enums.TrainerType

class TrainerInterpolator : TrainerBase() {

    override fun getTrainerType(): TrainerType {
        return TrainerType.INTERPOLATOR
    }

    override fun controlsTimer(): Boolean {
        return true
    }

    override fun getText(): String {
        return "Interpolator"
    }

}
