/*
 * Plain holder with public fields for one label view and one check box.
 */
package com.ixdenia.timetrainer.ui.common;

import android.widget.CheckBox;
import android.widget.TextView;

public class TextItemHolder {
    public TextView label;
    public CheckBox check;

}
