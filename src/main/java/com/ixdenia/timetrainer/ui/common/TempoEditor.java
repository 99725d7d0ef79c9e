/*
 * Compound view for choosing a tempo in beats per minute from 381 consecutive values starting at
 * Consts.MIN_BPM, using a spinner plus a label and a formatted display. A click on the view opens
 * the spinner. A selection goes through onItemSelected into setBPM and then to an optional
 * ITempoSelectedListener. setValid recolours the label and the display. The tempo table and its
 * strings are static and shared by every instance.
 */
package com.ixdenia.timetrainer.ui.common;

import android.content.Context;
import android.graphics.Color;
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
import com.ixdenia.timetrainer.app.receivers.ITempoSelectedListener;

import java.util.ArrayList;

public class TempoEditor extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Index i holds Consts.MIN_BPM + i, so positions and tempos convert by adding or subtracting
     * the minimum.
     */
    private static final int[] tempos = new int[381];
    private static final ArrayList<String> tempoStrings = new ArrayList<>();
    private final Context context;
    private ITempoSelectedListener listener;

    private Spinner tempoSpinner;
    private TextView label;
    private TextView display;
    
    private int selectedBPM;

    public TempoEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //noinspection ResourceType
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.tempo_editor, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        this.setOnClickListener(this);

        initTempos();

        if(tempoSpinner == null) {
            initSpinner();
        }
    }
    
    private void initTempos() {
        // tempos[0] differs from the minimum only before the first fill, so the loop runs only
        // once and tempoStrings is not appended twice.
        if(tempos[0] != Consts.MIN_BPM) {
            for(int i = 0; i < tempos.length; i++) {
                tempos[i] = Consts.MIN_BPM + i;
                tempoStrings.add(String.format(Consts.BPM_FORMAT, tempos[i]));
            }
        }
    }

    public int getTempo()
    {
        return selectedBPM;
    }
    
    public void onClick(View view) {
        tempoSpinner.performClick();
    }

    private void initSpinner() {
        tempoSpinner = findViewById(R.id.tempo_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter (context, android.R.layout.simple_spinner_item, tempoStrings);
        tempoSpinner.setAdapter(adapter);
        tempoSpinner.setOnItemSelectedListener(this);
    }

    public void setLabel (String newlabel) {
        if (label == null) {
            label = findViewById(R.id.tempo_editor_label);
        }
        
        label.setText(newlabel);
    }

    public void setBPM(int bpm) {
        selectedBPM = bpm;
        // The index is the offset from the minimum, e.g. Consts.MIN_BPM + 20 selects position 20.
        tempoSpinner.setSelection(bpm - Consts.MIN_BPM);

        if (display == null) {
            display = findViewById(R.id.tempo_editor_display);
        }

        display.setText (String.format (Consts.BPM_FORMAT, bpm));
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        setBPM(tempos[i]);

        // The listener is told after the view's own state is updated, so getTempo already returns
        // the new value.
        if (listener != null) {
            listener.tempoChanged (this, tempos[i]);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
        
    }

    public void setTempoSelectedListener (ITempoSelectedListener listener) {
        this.listener = listener;
    }

    public void setValid(boolean valid) {
        // White marks a valid tempo and yellow an invalid one; label and display must already have
        // been looked up by setLabel and setBPM.
        int color = (valid ? Color.WHITE : Color.YELLOW);
        label.setTextColor(color);
        display.setTextColor(color);
    }
}
