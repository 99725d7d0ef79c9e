/*
 * Full-screen trainer-selection dialog. The constructor stores the caller's context and trainer
 * receiver, then inflates the trainers layout. Fields hold the three option dialogs, a list of
 * TrainerItem rows, a map from TrainerType to a name, the selected and current trainers and an
 * ObjSong. onAttachedToWindow delegates straight to super.
 */
package com.ixdenia.timetrainer.ui.trainers;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenia.timetrainer.Objects.ObjSong;
import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.enums.TrainerType;
import com.ixdenia.timetrainer.app.receivers.ITrainerReceiver;
import com.ixdenia.timetrainer.trainers.ITrainer;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainersDialog extends Dialog {

	private boolean initialized = false;
	
	private BarBreaksDialog barBreaksDialog;
	private RandomBeatDropDialog randomBeatDropDialog;
	private SpeedUpperDialog speedUpperDialog;

	private ArrayList<TrainerItem> trainers = new ArrayList<TrainerItem>();
	private HashMap<TrainerType, String> trainerNames = new HashMap<TrainerType, String>();
	
	private final ITrainerReceiver trainerReceiver;

	private TextView errorDisplay;
	private ListView trainersListView;

	private Context parentContext;
	
	private ITrainer selectedTrainer;

	private ITrainer currentTrainer;

	private ObjSong objSong;
	
	public TrainersDialog(Context context, ITrainerReceiver trainerReceiver) {
		super(context, R.style.DialogFullscreen);
		
		// Keeps the context exactly as it was passed in, because a Dialog built with a theme
		// returns a themed wrapper around it from getContext().
		this.parentContext = context;
		this.trainerReceiver = trainerReceiver;

		setContentView(R.layout.trainers_dialog);
	}
	
	@Override
	public void onAttachedToWindow() {
		// Unlike the option dialogs, this dialog has no initialized check around the super call.
		super.onAttachedToWindow();
	}
}
