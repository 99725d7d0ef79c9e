/*
 * Compound view that picks a count from 1 to 8 with a spinner and shows it through a label and a
 * text display of the current value. A click on the view itself opens the spinner. A spinner
 * selection flows through onItemSelected into setCount, which stores the value, re-selects the
 * spinner position and updates the display. The string list that backs the spinner is static and
 * shared by every instance.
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

import java.util.ArrayList;

public class CountEditor extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final int[] counts = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Filled once from counts, in the same order, so a list index equals a counts index.
     */
    private static final ArrayList<String> countStrings = new ArrayList<>();

    private final Context context;

    private Spinner countSpinner;
    private TextView label;
    private TextView display;

    private int selectedCount;

    public CountEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //noinspection ResourceType
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.count_editor, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.setOnClickListener(this);

        initCounts();

        if(countSpinner == null) {
            initSpinner();
        }
    }

    private void initCounts() {
        // The size check keeps later instances from appending a second copy of the strings.
        if(CountEditor.countStrings.size() == 0) {
            for(int i: counts) {
                CountEditor.countStrings.add (Integer.toString (i));
            }
        }
    }

    public int getCount()
    {
        return selectedCount;
    }

    public void onClick(View v) {
        countSpinner.performClick();
    }

    private void initSpinner() {
        countSpinner = findViewById(R.id.count_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter (context, android.R.layout.simple_spinner_item, countStrings);
        countSpinner.setAdapter(adapter);
        countSpinner.setOnItemSelectedListener(this);
    }

    public void setLabel (String newlabel) {
        if (label == null) {
            label = findViewById(R.id.count_editor_label);
        }

        label.setText(newlabel);
    }

    public void setCount(int count) {
        selectedCount = count;
        // The position comes from a linear search, e.g. count 4 maps to index 3.
        countSpinner.setSelection(getCountPosition (count));

        if (display == null) {
            display = findViewById(R.id.count_editor_display);
        }

        display.setText(Integer.toString(count));
    }

    private int getCountPosition (int count) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == count) {
                return i;
            }
        }

        // -1 means the count is not among the listed values.
        return -1;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes counts directly because the adapter list was built from it in order.
        setCount (counts[position]);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}
