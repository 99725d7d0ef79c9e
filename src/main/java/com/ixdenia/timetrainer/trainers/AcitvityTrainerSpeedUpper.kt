/*
 * Lets the user configure the speed-up trainer held by MetronomeController2: its start tempo, end
 * tempo and practice duration, each chosen from a spinner. onCreate reads the current values from
 * that shared trainer to preselect each spinner. It then writes every new selection back to the
 * trainer and calls setChangedAndReset on the controller. The options menu offers a done action
 * that returns to MainActivity, and the home button goes back. The screen relies on the controller
 * already holding a TrainerSpeedUpper when it starts.
 */
package com.ixdenia.timetrainer.trainers

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.ixdenia.timetrainer.MainActivity
import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.trainers_new.TrainerSpeedUpper

class AcitvityTrainerSpeedUpper : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_acitvity_trainer_speed_upper)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.title = "Speed Upper"

    // The cast throws ClassCastException if the controller's current trainer is any other type, so
    // this screen must only be opened after a TrainerSpeedUpper is installed.
    val currentTrainer = MetronomeController2.currentTrainer as TrainerSpeedUpper


    findViewById<Spinner>(R.id.spinner_start_tempo).also { spinner ->
      ArrayList<String>().apply { for (i in 6..400) this.add("${i}bpm") }.also { strList ->
        ArrayAdapter<String>(this@AcitvityTrainerSpeedUpper, R.layout.spinner_item, strList).also { spinnerAdapter ->
          spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          spinner.adapter = spinnerAdapter
          // Entries run from 6bpm at position 0 to 400bpm at position 394, so a tempo maps to a
          // position by subtracting 6; a startBPM of 120 selects position 114.
          spinner.setSelection(currentTrainer.startBPM - 6)
          spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
              // Reverses the offset used for the preselection, so position 114 becomes 120bpm.
              currentTrainer.updateStartBPM(position + 6)
              MetronomeController2.setChangedAndReset()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
          }
        }
      }
    }

    findViewById<Spinner>(R.id.spinner_end_tempo).also { spinner ->
      ArrayList<String>().apply { for (i in 6..400) this.add("${i}bpm") }.also { strList ->
        ArrayAdapter<String>(this@AcitvityTrainerSpeedUpper, R.layout.spinner_item, strList).also { spinnerAdapter ->
          spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          spinner.adapter = spinnerAdapter
          spinner.setSelection(currentTrainer.endBPM - 6)
          spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
              currentTrainer.updateEndBPM(position + 6)
              MetronomeController2.setChangedAndReset()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
          }
        }
      }
    }

    findViewById<Spinner>(R.id.spinner_practice_duration).also { spinner ->
      ArrayList<String>().apply { for (i in 1..60) this.add("${i}min") }.also { strList ->
        ArrayAdapter<String>(this@AcitvityTrainerSpeedUpper, R.layout.spinner_item, strList).also { spinnerAdapter ->
          spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          spinner.adapter = spinnerAdapter
          // Position p shows p+1 minutes, so 300 seconds gives 300/60-1 = 4, the "5min" entry;
          // integer division drops any leftover seconds.
          spinner.setSelection(currentTrainer.durationInSeconds / 60 - 1)
          spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
              // Stores whole minutes as seconds, so position 4 becomes 300.
              currentTrainer.durationInSeconds = (position + 1) * 60
              MetronomeController2.setChangedAndReset()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
          }
        }
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Returning true lets the inflated menu be shown.
    this.menuInflater.inflate(R.menu.trainer, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home ->  {
        onBackPressed()
        true
      }
      R.id.action_done_trainer -> {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP reuses
        // that instance instead of creating a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
