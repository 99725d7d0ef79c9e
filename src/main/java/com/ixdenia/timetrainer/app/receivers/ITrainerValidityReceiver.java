/*
 * Callback reporting whether a given trainer type is now valid.
 */
package com.ixdenia.timetrainer.app.receivers;

import com.ixdenia.timetrainer.app.enums.TrainerType;

public interface ITrainerValidityReceiver
{
  void validityChanged(TrainerType type, boolean valid);
}
