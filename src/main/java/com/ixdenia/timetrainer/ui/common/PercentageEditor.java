/*
 * Compound view for choosing a percentage in steps of ten from 10 to 100 through a spinner, with a
 * label and a display formatted with Consts.PERCENTAGE_FORMAT. A click on the view opens the
 * spinner. A selection goes through onItemSelected into setPercentage, which stores the whole
 * number, moves the spinner and refreshes the display, while getPercentage hands back a fraction.
 * The formatted strings live in a static list shared across instances.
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

public class PercentageEditor extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final int[] percentages = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Filled once from percentages in order, so a spinner position indexes percentages directly.
     */
    private static final ArrayList<String> percentageStrings = new ArrayList<>();

    private final Context context;

    private Spinner percentageSpinner;
    private TextView label;
    private TextView display;

    private int selectedPercentage;

    public PercentageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //noinspection ResourceType
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.percentage_editor, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.setOnClickListener(this);

        initPercentages();

        if(percentageSpinner == null) {
            initSpinner();
        }
    }

    private void initPercentages() {
        // Only an empty list is filled, which keeps later instances from appending duplicates.
        if(PercentageEditor.percentageStrings.size() == 0) {
            for(int i: percentages) {
                PercentageEditor.percentageStrings.add(String.format(Consts.PERCENTAGE_FORMAT, i));
            }
        }
    }

    public float getPercentage()
    {
        // Dividing by a float avoids integer division, e.g. 70 becomes 0.7f rather than 0.
        return selectedPercentage / 100f;
    }

    public void onClick(View v) {
        percentageSpinner.performClick();
    }

    private void initSpinner() {
        percentageSpinner = findViewById(R.id.percentage_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter (context, android.R.layout.simple_spinner_item, percentageStrings);
        percentageSpinner.setAdapter(adapter);
        percentageSpinner.setOnItemSelectedListener(this);
    }

    public void setLabel (String newlabel) {
        if (label == null) {
            label = findViewById(R.id.percentage_editor_label);
        }

        label.setText(newlabel);
    }

    public void setPercentage(int percentage) {
        selectedPercentage = percentage;
        // A linear search maps the value to its index, e.g. 30 to 2, and returns -1 for values not
        // in the list.
        percentageSpinner.setSelection(getPercentagePosition(percentage));

        if (display == null) {
            display = findViewById(R.id.percentage_editor_display);
        }

        display.setText(String.format(Consts.PERCENTAGE_FORMAT, percentage));
    }

    private int getPercentagePosition (int percentage) {
        for (int i = 0; i < percentages.length; i++) {
            if (percentages[i] == percentage) {
                return i;
            }
        }

        return -1;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Feeds the chosen entry back through setPercentage so the stored value and the display
        // follow the spinner.
        setPercentage (percentages[position]);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}
