/*
 * Edits the current random beat drop trainer: the share of beats to mute, a gradual switch, and
 * the duration a gradual drop runs over, shown only while gradual is on. Every change updates the
 * trainer held by MetronomeController2 and resets the metronome. The done action returns to the
 * existing MainActivity.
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
import com.ixdenia.timetrainer.trainers_new.TrainerRandomBeatDrop

class ActivityTrainerBeatDrop : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trainer_beat_drop)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.title = "Random Beat Drop"

    // Throws ClassCastException if the current trainer is not a TrainerRandomBeatDrop.
    val currentTrainer = MetronomeController2.currentTrainer as TrainerRandomBeatDrop

    // Steps of 10%: a ratio of 0.1 selects index 1.
    initTrainerSpinner(R.id.spinner_beat_drop_percentage, (0..10).map { "${it * 10}%" },
        Math.round(currentTrainer.targetMutedBeatsRatio * 10)) { currentTrainer.updateMutedBeatsRatio(it / 10f) }

    // Index = minutes - 1, so 300s selects index 4.
    initTrainerSpinner(R.id.spinner_beat_drop_duration, (1..60).map { "${it}min" },
        currentTrainer.durationInSeconds / 60 - 1) { currentTrainer.durationInSeconds = (it + 1) * 60 }

    // The switch is set and the row shown before its listener exists, so opening the screen
    // changes nothing.
    findViewById<Switch>(R.id.switch_beat_drop_gradual).also { switch ->
      switch.isChecked = currentTrainer.gradual
      showDuration(currentTrainer.gradual)
      switch.setOnCheckedChangeListener { _, isChecked ->
        currentTrainer.updateGradual(isChecked)
        showDuration(isChecked)
        // Reset after the trainer is updated so the restarted metronome uses the new gradual
        // setting.
        MetronomeController2.setChangedAndReset()
      }
    }
  }

  // The duration only matters while gradual, so it is shown only then.
  private fun showDuration(gradual: Boolean) {
    findViewById<View>(R.id.row_beat_drop_duration).visibility = if (gradual) View.VISIBLE else View.GONE
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    this.menuInflater.inflate(R.menu.trainer, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home ->  {
        // Up acts like back.
        onBackPressed()
        true
      }
      R.id.action_done_trainer -> {
        val intent = Intent(this, MainActivity::class.java)
        // Clears the trainer screens above MainActivity and reuses it rather than starting a new
        // copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
