/*
 * Compound view for choosing a duration in minutes from a fixed list of 1, 2, 5, 10, 15 or 30,
 * shown through a spinner and a text display formatted with Consts.DURATION_FORMAT. A click on the
 * view opens the spinner. A selection passes through onItemSelected into setDuration, which stores
 * the minutes, moves the spinner and refreshes the display, and getDuration converts the value to
 * seconds. The formatted strings are kept in a static list shared by all instances.
 */
package com.ixdenia.timetrainer.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.Consts;

import java.util.ArrayList;

public class DurationEditor extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final int[] durations = new int[]{1, 2, 5, 10, 15, 30};
    /**
     * Built once from durations in the same order, so an adapter position is also an index into
     * durations.
     */
    private static final ArrayList<String> durationStrings = new ArrayList<>();

    private final Context context;

    private Spinner durationSpinner;
    private TextView label;
    private TextView display;

    private int selectedDuration;

    public DurationEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        //noinspection ResourceType
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.duration_editor, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.setOnClickListener(this);

        initDurations();

        if(durationSpinner == null) {
            initSpinner();
        }
    }

    private void initDurations() {
        // The list is filled only while it is empty, so further instances reuse the existing
        // strings rather than add duplicates.
        if(DurationEditor.durationStrings.size() == 0) {
            for(int i: durations) {
                DurationEditor.durationStrings.add(String.format(Consts.DURATION_FORMAT, i));
            }
        }
    }

    public int getDuration()
    {
        // E.g. picking the fourth entry stores 10, and this returns 600.
        return selectedDuration * 60; // the duration is stored in minutes, but returned in seconds
    }

    public void onClick(View v) {
        durationSpinner.performClick();
    }

    private void initSpinner() {
        durationSpinner = findViewById(R.id.duration_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter (context, android.R.layout.simple_spinner_item, durationStrings);
        durationSpinner.setAdapter(adapter);
        durationSpinner.setOnItemSelectedListener(this);
    }

    public void setLabel (String newlabel) {
        if (label == null) {
            label = findViewById(R.id.duration_editor_label);
        }

        label.setText(newlabel);
    }

    public void setDuration(int duration) {
        selectedDuration = duration;
        // Needs the spinner created in onFinishInflate; the position comes from a linear search,
        // e.g. 15 maps to index 4.
        durationSpinner.setSelection(getDurationPosition(duration));

        if (display == null) {
            display = findViewById(R.id.duration_editor_display);
        }

        display.setText(String.format(Consts.DURATION_FORMAT, duration));
    }

    private int getDurationPosition (int duration) {
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] == duration) {
                return i;
            }
        }

        // Returned when the duration is not one of the listed values.
        return -1;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setDuration (durations[position]);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}
