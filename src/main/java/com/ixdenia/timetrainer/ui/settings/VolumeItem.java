package com.ixdenia.timetrainer.ui.settings;

/**
 * A list entry with a label and a volume from 0 to 100.
 */
public class VolumeItem {

	public final String label;

	private int progress;

	public VolumeItem( String label, int progress ) {
		this.label = label;
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress( int progress ) {
		this.progress = progress;
	}
}
