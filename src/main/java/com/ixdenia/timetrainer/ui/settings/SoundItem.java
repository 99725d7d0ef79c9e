/*
 * Pairs a list entry's display text with the SoundType it selects; the checked state that
 * checkSound sets and getView reads is inherited from TextItem.
 */
package com.ixdenia.timetrainer.ui.settings;

import com.ixdenia.timetrainer.app.enums.SoundType;
import com.ixdenia.timetrainer.ui.common.TextItem;

public class SoundItem extends TextItem {

	public final SoundType sound;

	public SoundItem( String label, SoundType sound ) {
		super( label );
		this.sound = sound;
	}
}
