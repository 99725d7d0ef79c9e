/*
 * Builds a full-screen settings dialog with two lists: one picks a single sound, the other holds
 * seek bars for beat and accent volume. On the first attach to the window it looks up both
 * ListViews, fills their backing lists and binds one adapter to each. The initialized flag stops
 * this from running again on a later attach. A row click or a touch on a row's checkbox goes
 * through checkSound, which rewrites every item's checked state, refreshes the list and passes the
 * chosen sound to the settings receiver. Releasing a seek bar stores its progress in the matching
 * VolumeItem and sends both volumes, divided by 100, to the receiver.
 */
package com.ixdenia.timetrainer.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.Consts;
import com.ixdenia.timetrainer.app.enums.SoundType;
import com.ixdenia.timetrainer.app.receivers.ISettingsReceiver;
import com.ixdenia.timetrainer.ui.common.TextItemHolder;

import java.util.ArrayList;

public class SettingsDialog extends Dialog implements View.OnClickListener {

	/**
	 * getView reads rows from the dialog's sounds field, which is the same list initSoundListView
	 * hands to this constructor.
	 */
	private class SoundAdapter extends ArrayAdapter<SoundItem> {

		private LayoutInflater mInflater;
		
		public SoundAdapter(Context context, int textViewResourceId, ArrayList<SoundItem> trainerData) {
			super(context, textViewResourceId, trainerData);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SoundItemHolder holder;
			View v = convertView;

			if (v == null) {
				// A new row is made clickable with the dialog as its listener, so onClick receives
				// the row view, whose tag is this holder.
				v = mInflater.inflate(R.layout.text_item, null);
				v.setClickable(true);
				v.setOnClickListener(SettingsDialog.this);
				holder = new SoundItemHolder();
				holder.label = (TextView) v.findViewById(R.id.text_item_label);
				holder.check = (CheckBox) v.findViewById(R.id.text_item_checked);
				v.setTag(holder);
				
			} else {
				holder = (SoundItemHolder) v.getTag();
			}

			SoundItem item = sounds.get(position);

			if (item != null) {
				holder.label.setText(item.label);
				holder.check.setChecked(item.isChecked());
				// The checkbox carries its SoundType as a tag so the touch listener can read it
				// back without knowing the position.
				holder.check.setTag(item.sound);
				
				// Returning true consumes the touch, so a touch never toggles the checkbox
				// directly; its state comes only from the model, through checkSound and the
				// rebind. A fresh listener is set on every bind, which replaces the one from the
				// row's previous position.
				holder.check.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						checkSound((SoundType) v.getTag());
						return true;
					}
				});
				
				// Lets onClick find the sound for the position the row is currently bound to.
				holder.sound = item.sound;
			}

			return v;
		}
	}

	/**
	 * Adapter for the volume rows; each row holds a label and a seek bar whose range runs from 0
	 * to Consts.MAX_VOLUME.
	 */
	private class VolumeAdapter extends ArrayAdapter<VolumeItem> {

		private LayoutInflater mInflater;
		
		public VolumeAdapter(Context context, int textViewResourceId, ArrayList<VolumeItem> trainerData) {
			super(context, textViewResourceId, trainerData);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VolumeItemHolder holder;
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.volume_item, null);
				holder = new VolumeItemHolder();
				holder.label = (TextView) v.findViewById(R.id.volumeItemLabel);
				holder.volume = (SeekBar) v.findViewById(R.id.volumeSeekBar);
				
				v.setTag(holder);
			} else {
				holder = (VolumeItemHolder) v.getTag();
			}

			// The listener is attached once per holder, so a recycled row keeps the listener
			// chosen for the position it was first bound at.
			if(holder.listener == null) {
				initListeners(position, holder);
			}
			
			VolumeItem item = volumes.get(position);

			if (item != null) {
				holder.label.setText(item.label);
				holder.volume.setMax(Consts.MAX_VOLUME);
				holder.volume.setProgress(item.getProgress());
				// Below FROYO (API 8) the thumb offset is set explicitly from Consts.THUMB_OFFSET.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					holder.volume.setThumbOffset(Consts.THUMB_OFFSET);
				}
			}

			return v;
		}

		/**
		 * A position other than BEAT_POSITION or ACCENT_POSITION leaves holder.listener null, and
		 * null is then passed to setOnSeekBarChangeListener. Progress is stored and sent only on
		 * release, so dragging sends no intermediate volumes.
		 */
		private void initListeners(int position, VolumeItemHolder holder) {
			if(position == BEAT_POSITION) {
				holder.listener = new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						volumes.get(BEAT_POSITION).setProgress(seekBar.getProgress());
						updateVolumes();
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}
				};
			} else if(position == ACCENT_POSITION) {
				holder.listener = new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						volumes.get(ACCENT_POSITION).setProgress(seekBar.getProgress());
						updateVolumes();
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}
				};
			}
			holder.volume.setOnSeekBarChangeListener(holder.listener);
		}
	}

	/**
	 * Indexes into volumes that match the order populateVolumes adds the items in, beat first and
	 * accent second.
	 */
	private final int ACCENT_POSITION = 1;
	private final int BEAT_POSITION = 0;
	
	private final ISettingsReceiver settingsReceiver;
	
	/**
	 * Set after the first attach so that re-attaching neither repopulates the lists nor recreates
	 * the adapters.
	 */
	private boolean initialized = false;
	private ListView soundListView;
	private ListView volumeListView;

	private ArrayList<SoundItem> sounds = new ArrayList<SoundItem>();
	private ArrayList<VolumeItem> volumes = new ArrayList<VolumeItem>();

	/**
	 * Both adapters are created in onAttachedToWindow; checkSound dereferences soundAdapter, so it
	 * can run only after the first attach.
	 */
	SoundAdapter soundAdapter;
	VolumeAdapter volumeAdapter;

	public SettingsDialog(Context context, ISettingsReceiver settingsReceiver) {
		super(context, R.style.DialogFullscreen);

		this.settingsReceiver = settingsReceiver;

		setContentView(R.layout.settings_dialog);
	}

	/**
	 * Keeps exactly one sound checked in the model; the adapter then rebinds the visible rows from
	 * it.
	 */
	private void checkSound(SoundType sound) {
		// Items are compared with ==. Example: with three sounds and the second one chosen, the
		// checked states become false, true, false.
		for(int j = 0; j < sounds.size(); j++) {
			sounds.get(j).setChecked(sounds.get(j).sound == sound);
		}
		soundAdapter.notifyDataSetChanged();

		settingsReceiver.setSelectedSound(sound);
	}

	private void initSoundListView() {
		// The adapter uses the owner activity as its context, so the dialog must have an owner
		// activity by the time it attaches.
		soundAdapter = new SoundAdapter(getOwnerActivity(), R.layout.text_item, sounds);
		soundListView.setAdapter(soundAdapter);
		soundListView.setClickable(true);
		soundListView.setFocusable(true);
	}

	private void initVolumeListView() {
		volumeAdapter = new VolumeAdapter(getOwnerActivity(), R.layout.volume_item, volumes);
		volumeListView.setAdapter(volumeAdapter);	
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(!initialized) {
			soundListView = (ListView) findViewById(R.id.settingsSoundListView);
			volumeListView = (ListView) findViewById(R.id.settingsVolumeListView);

			// The lists are filled before the adapters are created, so the first layout pass
			// already sees the items.
			populateSounds();
			populateVolumes();

			initSoundListView();
			initVolumeListView();

			initialized = true;
		}
	}

	@Override
	public void onClick(View v) {
		// Only sound rows get this listener, and their tag is the SoundItemHolder set in getView.
		SoundItemHolder holder = (SoundItemHolder) v.getTag();
		checkSound(holder.sound);
	}	

	private void populateSounds() {
	}

	private void populateVolumes() {
		// The order matters because BEAT_POSITION is 0 and ACCENT_POSITION is 1; both lines also
		// need a non-null owner activity.
		volumes.add(new VolumeItem( getOwnerActivity().getString(R.string.volume_name_beat), Consts.INITIAL_BEAT_VOLUME ));
		volumes.add(new VolumeItem( getOwnerActivity().getString(R.string.volume_name_accent), Consts.INITIAL_ACCENT_VOLUME ));
	}
	
	protected void updateVolumes() {
		// Example: a progress of 75 gives 0.75f, and the divisor is 100 whatever Consts.MAX_VOLUME
		// is.
		float beat = volumes.get(BEAT_POSITION).getProgress() / 100.0f;
		float accent = volumes.get(ACCENT_POSITION).getProgress() / 100.0f;
		
		settingsReceiver.volumesUpdated(beat, accent);
	}

	/**
	 * Adds the bound sound to the label and checkbox that TextItemHolder provides and getView
	 * fills.
	 */
	static class SoundItemHolder extends TextItemHolder {
		SoundType sound;
	}

	/**
	 * Cached on each row view through setTag; listener stays null until initListeners assigns it.
	 */
	static class VolumeItemHolder {
		TextView label;
		SeekBar volume;
		
		SeekBar.OnSeekBarChangeListener listener;
	}
}
