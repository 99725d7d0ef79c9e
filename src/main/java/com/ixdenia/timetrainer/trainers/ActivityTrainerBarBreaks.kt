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
import android.widget.Switch

import com.ixdenia.timetrainer.MainActivity
import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.trainers_new.TrainerBarBreaks

class ActivityTrainerBarBreaks : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trainer_bar_breaks)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.title = "Bar Breaks"

    // Throws ClassCastException if the current trainer is not a TrainerBarBreaks.
    val currentTrainer = MetronomeController2.currentTrainer as TrainerBarBreaks

    // Index 0 is 1 bar, so index = bars - 1.
    initBarsSpinner(R.id.spinner_bars_solid_at_start, currentTrainer.barsSolidAtStart) { currentTrainer.barsSolidAtStart = it }
    initBarsSpinner(R.id.spinner_bars_solid, currentTrainer.barsSolid) { currentTrainer.barsSolid = it }
    initBarsSpinner(R.id.spinner_bars_muted, currentTrainer.barsMuted) { currentTrainer.barsMuted = it }

    findViewById<Spinner>(R.id.spinner_bar_mute_percentage).also { spinner ->
      ArrayList<String>().apply { for (i in 0..10) this.add("${i * 10}%") }.also { strList ->
        ArrayAdapter<String>(this@ActivityTrainerBarBreaks, R.layout.spinner_item, strList).also { spinnerAdapter ->
          spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          spinner.adapter = spinnerAdapter
          // Steps of 10%: a fraction of 0.3 selects index 3.
          spinner.setSelection(Math.round(currentTrainer.getBarMutePercentage() * 10))
          spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
              currentTrainer.setBarMutePercentage(position / 10f)
              MetronomeController2.setChangedAndReset()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
          }
        }
      }
    }

    findViewById<Switch>(R.id.switch_bar_breaks_random).also { switch ->
      switch.isChecked = currentTrainer.getRandom()
      showRows(currentTrainer.getRandom())
      switch.setOnCheckedChangeListener { _, isChecked ->
        currentTrainer.setRandom(isChecked)
        showRows(isChecked)
        MetronomeController2.setChangedAndReset()
      }
    }
  }

  private fun initBarsSpinner(spinnerId: Int, bars: Int, update: (Int) -> Unit) {
    findViewById<Spinner>(spinnerId).also { spinner ->
      ArrayList<String>().apply { for (i in 1..16) this.add("$i bars") }.also { strList ->
        ArrayAdapter<String>(this, R.layout.spinner_item, strList).also { spinnerAdapter ->
          spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
          spinner.adapter = spinnerAdapter
          spinner.setSelection(bars - 1)
          spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
              update(position + 1)
              MetronomeController2.setChangedAndReset()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
          }
        }
      }
    }
  }

  /**
   * Random shows the mute percentage and hides the solid and muted counts; a pattern does the
   * reverse. The solid-at-start count shows in both.
   */
  private fun showRows(random: Boolean) {
    val barsFlag = if (random) View.GONE else View.VISIBLE
    val randomFlag = if (random) View.VISIBLE else View.GONE
    findViewById<View>(R.id.row_bars_solid).visibility = barsFlag
    findViewById<View>(R.id.row_bars_muted).visibility = barsFlag
    findViewById<View>(R.id.row_bar_mute_percentage).visibility = randomFlag
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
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
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
