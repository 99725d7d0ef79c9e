/*
 * Full-screen dialog for random beat-drop options, inflated from its layout in the constructor.
 * When the gradual option is checked, the duration editor becomes visible and the gradual row gets
 * the row_standard background. When it is unchecked, the duration editor is set to GONE and the
 * row switches to row_bottom_rounded. onAttachedToWindow passes the call to super only while
 * initialized is false.
 */
package com.ixdenia.timetrainer.ui.trainers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.receivers.ITrainerReceiver;
import com.ixdenia.timetrainer.app.receivers.ITrainerValidityReceiver;
import com.ixdenia.timetrainer.ui.common.BooleanEditor;
import com.ixdenia.timetrainer.ui.common.DurationEditor;
import com.ixdenia.timetrainer.ui.common.PercentageEditor;

public class RandomBeatDropDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

	private final ITrainerReceiver receiver;

	BooleanEditor gradualEditor;

	PercentageEditor barsDroppedPercentageEditor;
	DurationEditor durationEditor;
	
	boolean initialized = false;
	
	public RandomBeatDropDialog(Context context, ITrainerReceiver receiver, ITrainerValidityReceiver validityReceiver) {
		super(context, R.style.DialogFullscreen);

		this.receiver = receiver;

		setContentView(R.layout.random_beat_drop_dialog);
	}
	
	@Override
	public void onAttachedToWindow() {
		if(!initialized) {
			super.onAttachedToWindow();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// GONE removes the editor from layout, so it takes up no space, unlike INVISIBLE.
		int gradualFlag = (isChecked ? View.VISIBLE : View.GONE);
		
		durationEditor.setVisibility(gradualFlag);
		
		gradualEditor.setBackgroundResource( isChecked ? R.drawable.row_standard : R.drawable.row_bottom_rounded );
		
	}
}
