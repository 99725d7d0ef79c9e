/*
 * Full-screen dialog for bar-break options, inflated from its layout in the constructor. The
 * checked-change callback switches between two modes. When checked, the editors for solid and
 * muted bar counts are hidden and the muted-percentage editor is shown. When unchecked, it is the
 * other way round. onAttachedToWindow passes the call to super only while initialized is false.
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
import com.ixdenia.timetrainer.ui.common.CountEditor;
import com.ixdenia.timetrainer.ui.common.PercentageEditor;

public class BarBreaksDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

	private final ITrainerReceiver receiver;

	BooleanEditor randomEditor;
	
	PercentageEditor barsMutedPercentageEditor;
	CountEditor barsMutedEditor;
	CountEditor barsSolidEditor;
	CountEditor barsSolidAtStartEditor;
	
	boolean initialized = false;
	
	
	public BarBreaksDialog(Context context, ITrainerReceiver receiver, ITrainerValidityReceiver validityReceiver) {
		super(context, R.style.DialogFullscreen);

		this.receiver = receiver;

		setContentView(R.layout.bar_breaks_dialog);
	}
	
	@Override
	public void onAttachedToWindow() {
		if(!initialized) {
			super.onAttachedToWindow();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Example: isChecked true gives barsFlag GONE and randomFlag VISIBLE.
		// barsSolidAtStartEditor keeps its visibility in both modes.
		int barsFlag = (isChecked ? View.GONE : View.VISIBLE);
		int randomFlag = (isChecked ? View.VISIBLE : View.GONE);
		
		barsSolidEditor.setVisibility(barsFlag);
		barsMutedEditor.setVisibility(barsFlag);
		barsMutedPercentageEditor.setVisibility(randomFlag);
		
	}
}
