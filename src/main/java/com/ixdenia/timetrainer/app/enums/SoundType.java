/*
 * Lists the twelve selectable click sounds; Consts picks COWBELL as default.
 */
package com.ixdenia.timetrainer.app.enums;

public enum SoundType
{
  COWBELL, BASEY, LOOPY, LOGICAL, ENGINE,
  GAMER, PLUCK, TOOLSY, RIMSHAKE, SHAKER,
  TRIANGLE, WOODY
}
