package com.ixdenia.timetrainer.ui.common;

/**
 * A list entry with a label and a checked state.
 */
public class TextItem {

	public final String label;

	private boolean checked;

	public TextItem( String label ) {
		this.label = label;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked( boolean checked ) {
		this.checked = checked;
	}
}
