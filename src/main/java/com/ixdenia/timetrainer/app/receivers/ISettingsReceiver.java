/*
 * Callback for settings changes: new beat and accent volumes, and the chosen sound.
 */
package com.ixdenia.timetrainer.app.receivers;

import com.ixdenia.timetrainer.app.enums.SoundType;

public interface ISettingsReceiver
{
  void volumesUpdated(float beatVolume, float accentVolume);
  void setSelectedSound(SoundType sound);
}
