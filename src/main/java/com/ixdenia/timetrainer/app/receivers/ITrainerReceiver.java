/*
 * Holds the current trainer: accepts a new one with a boolean result, and reports the selected
 * trainer's type and instance.
 */
package com.ixdenia.timetrainer.app.receivers;

import com.ixdenia.timetrainer.app.enums.TrainerType;
import com.ixdenia.timetrainer.trainers_new.TrainerBase;

public interface ITrainerReceiver
{
  boolean setSelectedTrainer(TrainerBase t);
  TrainerType getSelectedTrainerType();
  TrainerBase getCurrentTrainer();
}
