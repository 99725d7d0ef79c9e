package com.ixdenia.timetrainer.trainers

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2

/**
 * Fills a trainer setting's spinner with its labels and selects the current position. A choice is
 * handed to update with its position, and then the metronome is reset so the new setting takes
 * effect.
 */
fun AppCompatActivity.initTrainerSpinner(spinnerId: Int, labels: List<String>, selection: Int, update: (Int) -> Unit) {
  findViewById<Spinner>(spinnerId).also { spinner ->
    ArrayAdapter<String>(this, R.layout.spinner_item, labels).also { spinnerAdapter ->
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      spinner.adapter = spinnerAdapter
      spinner.setSelection(selection)
      spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          update(position)
          MetronomeController2.setChangedAndReset()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }
}
