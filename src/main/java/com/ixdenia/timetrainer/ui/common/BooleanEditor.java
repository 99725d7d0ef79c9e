/*
 * Compound view that pairs a label with a check box, inflated from its own layout into itself, and
 * gives get, set and listener access to the check state.
 */
package com.ixdenia.timetrainer.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdenia.timetrainer.R;

public class BooleanEditor extends RelativeLayout {
    private CheckBox checkEditor;
    private TextView label;

    public BooleanEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        //noinspection ResourceType
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.boolean_editor, this);
        }
    }

    public void setOnCheckedChangeListener (CompoundButton.OnCheckedChangeListener listener) {
        // Needs checkEditor, which is set in onFinishInflate or by an earlier setChecked.
        checkEditor.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children already exist here because the constructor inflated them; setChecked
        // repeats this lookup while the field is still unset.
        checkEditor = findViewById(R.id.boolean_editor_check);
    }

    public boolean isChecked() {
        return checkEditor.isChecked();
    }

    public void setLabel (String newlabel) {
        if (label == null) {
            // The label is looked up on the first setLabel call and then cached.
            label = findViewById(R.id.boolean_editor_label);
        }

        label.setText(newlabel);
    }

    public void setChecked(boolean checked) {
        if(checkEditor == null) {
            checkEditor = findViewById(R.id.boolean_editor_check);
        }
        checkEditor.setChecked (checked);
    }
}
