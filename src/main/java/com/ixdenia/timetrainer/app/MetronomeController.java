/*
 * Declares an empty class that BeatPlayer receives as its parent.
 */
package com.ixdenia.timetrainer.app;

public class MetronomeController
{
}
