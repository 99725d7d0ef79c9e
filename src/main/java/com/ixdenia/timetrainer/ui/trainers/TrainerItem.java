package com.ixdenia.timetrainer.ui.trainers;

/**
 * An entry of the old trainers list.
 */
public class TrainerItem {
}
