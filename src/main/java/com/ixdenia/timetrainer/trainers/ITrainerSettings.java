/*
 * Common shape of trainer settings: a trainer type, a JSON form and a summary text.
 */
package com.ixdenia.timetrainer.trainers;

import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public interface ITrainerSettings {

    TrainerType getType();

    JSONObject getJSON();

    String getTrainerText();
}
