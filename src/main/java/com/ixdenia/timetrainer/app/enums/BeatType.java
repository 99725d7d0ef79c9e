package com.ixdenia.timetrainer.app.enums;

/**
 * A trainer yields one of these per beat. BeatPlayer writes audio only for SOUND.
 */
public enum BeatType
{
  SOUND, // play normal sound
  SILENT, // play nothing
  STOP // reset trainer, probably silent, but conditionally accepted otherwise
}
