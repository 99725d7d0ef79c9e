/*
 * Names the six trainer modes; Consts picks TRAINER_OFF as default.
 */
package com.ixdenia.timetrainer.app.enums;

public enum TrainerType
{
  TRAINER_OFF, BAR_BREAKS, RANDOM_BEAT_DROP, SPEED_UPPER, STEP_UPPER, INTERPOLATOR
}
