/*
 * Callback reporting a new tempo along with the view it came from.
 */
package com.ixdenia.timetrainer.app.receivers;

import android.view.View;

public interface ITempoSelectedListener
{
  void tempoChanged(View view, int newTempo);
}
