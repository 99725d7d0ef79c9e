/*
 * Edits the current bar breaks trainer through three bar count spinners, a mute percentage spinner
 * and a random switch that swaps which rows are visible. Each change writes straight into the
 * trainer held by MetronomeController2 and then resets the metronome. The done action returns to
 * the existing MainActivity instead of stacking a new one.
 */
package com.ixdenia.timetrainer.trainers

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
    val bars = (1..16).map { "$it bars" }
    // A trainer with 4 solid bars at start selects index 3, and picking index 7 stores 8.
    initTrainerSpinner(R.id.spinner_bars_solid_at_start, bars, currentTrainer.barsSolidAtStart - 1) { currentTrainer.barsSolidAtStart = it + 1 }
    initTrainerSpinner(R.id.spinner_bars_solid, bars, currentTrainer.barsSolid - 1) { currentTrainer.barsSolid = it + 1 }
    initTrainerSpinner(R.id.spinner_bars_muted, bars, currentTrainer.barsMuted - 1) { currentTrainer.barsMuted = it + 1 }

    // Steps of 10%: a fraction of 0.3 selects index 3.
    initTrainerSpinner(R.id.spinner_bar_mute_percentage, (0..10).map { "${it * 10}%" },
        Math.round(currentTrainer.getBarMutePercentage() * 10)) { currentTrainer.setBarMutePercentage(it / 10f) }

    findViewById<Switch>(R.id.switch_bar_breaks_random).also { switch ->
      switch.isChecked = currentTrainer.getRandom()
      // The switch state and rows are set before the listener is attached, so opening the screen
      // neither writes to the trainer nor resets the metronome.
      showRows(currentTrainer.getRandom())
      switch.setOnCheckedChangeListener { _, isChecked ->
        currentTrainer.setRandom(isChecked)
        showRows(isChecked)
        // Reset comes after setRandom so the restarted metronome uses the new mode.
        MetronomeController2.setChangedAndReset()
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
        // Up acts like back and returns to whatever screen is beneath.
        onBackPressed()
        true
      }
      R.id.action_done_trainer -> {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP finishes the activities above the existing MainActivity and
        // hands it the intent rather than creating a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
