/*
 * Android screen that adds a new step to, or edits an existing step of, the TrainerStepUpper
 * currently held by MetronomeController2. onCreate reads the "StepPos" extra, loads that step in
 * edit mode, and fills three spinners (BPM, duration in 15-second steps, bars) plus a switch that
 * shows either the minutes row or the bars row. Pressing the button runs createStep, which turns
 * the spinner positions back into values, adds or replaces the step, tells the controller, and
 * closes the screen. createStep relies on the views, thisStep, stepPos and bEditMode that onCreate
 * sets up, so onCreate must run first.
 */
package com.ixdenia.timetrainer.trainers

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.trainers_new.StepDetail
import com.ixdenia.timetrainer.trainers_new.TrainerStepUpper

class ActivityStepUpperEdit : AppCompatActivity() {
    /**
     * Set only when a position of 0 or more arrives; it chooses between replaceStep and addStep
     * and makes the button read "Save".
     */
    var bEditMode = false
    lateinit var spinnerBPM: Spinner
    lateinit var spinnerDuration: Spinner
    lateinit var spinnerDurationBars: Spinner
    lateinit var btnCreate: Button
    lateinit var constMinutes : ConstraintLayout
    lateinit var constBars : ConstraintLayout

    /**
     * Default for a new step, in createStep's argument order (bpm, seconds, bars, isBars): 60 bpm,
     * 1 s, 1 bar, minutes mode; 1 s selects the 15 s entry.
     */
    var thisStep = StepDetail(60,1,1,false)
    /**
     * -1 means a new step; otherwise it is the index passed to replaceStep.
     */
    var stepPos = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_step_upper_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Step Upper Edit"

        // A missing extra gives -1, so the screen opens in add mode.
        stepPos = intent.getIntExtra("StepPos",-1)
        // The cast throws a ClassCastException if the current trainer is any other type.
        val trainer = MetronomeController2.currentTrainer as TrainerStepUpper
        if(stepPos > -1) {
            bEditMode = true
            thisStep = trainer.steps.get(stepPos)
        }

        //BPM spinner
        spinnerBPM = findViewById(R.id.spinner_step_bpm)
        // Position p stands for p + 40 bpm, giving 241 entries; createStep adds 40 back to the
        // position.
        val bpmArray = ArrayList<Int>()
        for(i in 40..280) { bpmArray.add(i) }
        val adapter = ArrayAdapter<Int>(this,R.layout.spinner_item,bpmArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerBPM.adapter = adapter
        // Assumes the stored bpm lies within 40..280, e.g. 60 bpm selects position 20.
        spinnerBPM.setSelection(thisStep.bpm - 40)

        // Only logs; the chosen value is read from the spinner's position in createStep.
        spinnerBPM.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("lslog", "Choosing bpm group ${bpmArray[position]}")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        //bars
        constMinutes = findViewById(R.id.row_step_duration)
        constBars = findViewById(R.id.row_step_duration_bars)

        // createStep reads the switch again, so its checked state is the saved bars flag.
        val switch = findViewById<Switch>(R.id.switch_step_duration_bars);
        switch.isChecked = thisStep.bBars
        switch.setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View?) {
                val switchView = view as Switch
                if (switchView.isChecked)
                {
                    constBars.visibility = View.VISIBLE
                    constMinutes.visibility = View.GONE
                }
                else
                {
                    constBars.visibility = View.GONE
                    constMinutes.visibility = View.VISIBLE
                }
                Log.d("lslog", "SWITCH IS ${switchView.isChecked}")

            }
        } )

        // Setting isChecked in code does not fire the click listener, so the rows' initial
        // visibility is set here to match the loaded step.
        if(thisStep.bBars)
        {
            constBars.visibility = View.VISIBLE
            constMinutes.visibility = View.GONE
        }
        else
        {
            constBars.visibility = View.GONE
            constMinutes.visibility = View.VISIBLE
        }

        //Duration spinner, min and seconds
        spinnerDuration = findViewById(R.id.spinner_step_duration)
        // Entry i is i * 15 seconds, 15 s up to 900 s; e.g. i = 5 is 75 s, giving min 1 and secs
        // 15, so "1 min 15s"; i = 4 gives "1 min" and i = 1 gives "15s".
        val durationArray = ArrayList<String>()
        for(i in 1..60) {
            val tv = i * 15
            val min = Math.floor(tv.toDouble() / 60.0).toInt()
            val secs = (tv - min * 60)

            var timeString = ""
            if(min > 0) {
                if(min == 1) timeString += "$min min"
                else timeString += "$min min"

                if(secs > 0) timeString += " "
            }
            if(secs > 0) timeString += "$secs"+"s"

            durationArray.add(timeString)
        }
        val adapterDuration = ArrayAdapter<String>(this,R.layout.spinner_item,durationArray)
        adapterDuration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDuration.adapter = adapterDuration
        // Stored seconds map to a list position by flooring to 15-second steps and subtracting
        // one, since the list starts at 15 s. For example, 90 s gives 6, which is position 5, "1
        // min 30s". Under 15 s selects the first entry.
        val secondIndex = Math.floor(thisStep.seconds.toDouble() / 15).toInt()
        spinnerDuration.setSelection(Math.max(secondIndex-1, 0))

        spinnerDuration.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("lslog", "Choosing duration group ${bpmArray[position]}")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        //Duration spinner, Bars
        spinnerDurationBars = findViewById(R.id.spinner_step_duration_bars)
        // Position p stands for p + 1 bars, with the singular "bar" only for 1.
        val barsArray = ArrayList<String>()
        for(i in 1..60) {
            if(i == 1) barsArray.add("$i bar")
            else barsArray.add("$i bars")
        }
        val adapterBars = ArrayAdapter<String>(this,R.layout.spinner_item,barsArray)
        adapterBars.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDurationBars.adapter = adapterBars
        // Assumes the stored bar count lies within 1..60.
        spinnerDurationBars.setSelection(thisStep.bars - 1)

        spinnerDurationBars.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("lslog", "Choosing duration group ${bpmArray[position]}")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnCreate = findViewById(R.id.button_create_step)
        if(bEditMode) { btnCreate.text = "Save"}
        btnCreate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
              createStep()
            }
        })
    }

    /**
     * Undoes each spinner mapping from onCreate; e.g. BPM position 20, duration position 5 and
     * bars position 3 give 60 bpm, 90 s and 4 bars.
     */
    fun createStep()
    {
        val bpm = spinnerBPM.selectedItemPosition + 40
        // Position 5 becomes 6, and 6 * 15 gives 90 s, matching the "1 min 30s" label.
        val minutesIndex = spinnerDuration.selectedItemPosition + 1
        val seconds = minutesIndex * 15 //duration
        val bars = spinnerDurationBars.selectedItemPosition + 1
        val switch = findViewById<Switch>(R.id.switch_step_duration_bars);
        val isBars = switch.isChecked


        // Seconds and bars are both stored whatever the switch says, together with the flag that
        // tells them apart.
        thisStep = StepDetail(bpm,seconds,bars,isBars)

        val trainer = MetronomeController2.currentTrainer as TrainerStepUpper
        // In add mode the step goes to addStep; in edit mode it replaces the entry at stepPos.
        if(!bEditMode) { trainer.addStep(thisStep) }
        else { trainer.replaceStep(stepPos,thisStep) }

        // Runs after every add or replace, before the screen closes.
        MetronomeController2.setChangedAndReset()

        finish()
    }

    /**
     * The Up arrow enabled in onCreate acts like the back button, leaving without saving; other
     * items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
