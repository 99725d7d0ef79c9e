/*
 * Full-screen dialog inflated from the speed_upper layout. It keeps the trainer and validity
 * receivers passed to the constructor, fields for the start-tempo, end-tempo and duration editors,
 * and integer starting values for those three settings.
 */
package com.ixdenia.timetrainer.ui.trainers;

import android.app.Dialog;
import android.content.Context;

import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.receivers.ITrainerReceiver;
import com.ixdenia.timetrainer.app.receivers.ITrainerValidityReceiver;
import com.ixdenia.timetrainer.ui.common.DurationEditor;
import com.ixdenia.timetrainer.ui.common.TempoEditor;

public class SpeedUpperDialog extends Dialog {

	TempoEditor startTempoEditor;
	
	DurationEditor practiceDuration;
	TempoEditor endTempoEditor;
	
	private final ITrainerReceiver receiver;
	private final ITrainerValidityReceiver validityReceiver;

	boolean initialized = false;

	/**
	 * Starting values are 60 and 90 for the tempo pair and 5 for the duration.
	 */
	private int startTempo = 60;
	private int endTempo = 90;
	private int duration = 5;
	
	
	public SpeedUpperDialog(Context context, ITrainerReceiver receiver, ITrainerValidityReceiver validityReceiver) {
		super(context, R.style.DialogFullscreen);

		this.receiver = receiver;
		this.validityReceiver = validityReceiver;

		setContentView(R.layout.speed_upper_dialog);
	}
	
	@Override
	public void onAttachedToWindow() {
		// The super call happens only while initialized is false.
		if(!initialized) {
			super.onAttachedToWindow();
		}
	}
}
