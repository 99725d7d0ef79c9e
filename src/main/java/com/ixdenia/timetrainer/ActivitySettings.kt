/*
 * Builds a settings screen that loads each option's current value, shows it, and writes any change
 * straight back under a key defined on MainActivity. Two spinners and three switches are seeded
 * from default SharedPreferences, except the sound spinner, which reads the shared
 * MetronomeController2 state. Choosing a sound also pushes it into MetronomeController2 at once,
 * so it takes effect without anything rereading preferences.
 */
package com.ixdenia.timetrainer

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch

import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.SoundType

class ActivitySettings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Settings"

        val spinner = findViewById(R.id.spinner_display_group) as Spinner
        // Create an ArrayAdapter using the string array and a default spinner layout
        val displayGroups = arrayOf("Pendulum", "Segments", "Circle Dots")
        val adapter = ArrayAdapter<String>(this,
                R.layout.spinner_item, displayGroups)
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        spinner.adapter = adapter
        // A missing key yields index 0, the first display group. The listener attached below can
        // still fire once for this restored position when the spinner first lays out, which only
        // rewrites the stored value.
        val displayGroupIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt(MainActivity.KEY_DISPLAY_TYPE, 0)
        spinner.setSelection(displayGroupIndex)

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("lslog", "Choosing display group " + displayGroups[position])
                // Positions 0, 1 and 2 keep their value and any other position falls back to 0, so
                // choosing Circle Dots at position 2 stores 2.
                val newGroupType: Int = when(position) {
                    0 -> {
                        0
                    }
                    1 -> {
                        1
                    }
                    2 -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                val editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit()
                editor.putInt(MainActivity.KEY_DISPLAY_TYPE, newGroupType)
                // commit writes synchronously on the UI thread, and its success result is ignored.
                editor.commit()
            }

        }

        // The order of soundGroups must match the declaration order of SoundType, because the
        // spinner is seeded from the enum ordinal and a chosen position is turned back into a
        // constant by index.
        val soundSpinner = findViewById(R.id.spinner_sound_group) as Spinner
        // Create an ArrayAdapter using the string array and a default spinner layout
        val soundGroups = arrayOf("Cowbell", "Basey", "Loopy", "Logical", "Engine", "Gamer", "Pluck", "Toolsy", "Rim Shake", "Shaker", "Triangle", "Woody")
        val soundAdapter = ArrayAdapter<String>(this,
                R.layout.spinner_item, soundGroups)
        // Specify the layout to use when the list of choices appears
        soundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        soundSpinner.adapter = soundAdapter
        // Set the current selection to the currently selected sound
        soundSpinner.setSelection(MetronomeController2.currentSelectedSound.ordinal)

        // Handle sound selection
        soundSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("lslog", "Choosing sound group " + soundGroups[position])
                // values() lists the constants in declaration order, so position 0 maps to the
                // first constant; a position past the last constant would throw
                // ArrayIndexOutOfBoundsException.
                val newSoundType = SoundType.values()[position]
                MetronomeController2.setSelectedSound(newSoundType)

                val editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit()
                // The raw position is stored, which equals the chosen constant's ordinal, so any
                // code reading KEY_SOUND_GROUP must index SoundType the same way.
                editor.putInt(MainActivity.KEY_SOUND_GROUP, position)
                editor.commit()
            }

        }

        val capitalizeSwitch = findViewById(R.id.switch_other_cap_songs) as Switch
        capitalizeSwitch.isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.KEY_CAPITALIZE_SONG_NAMES, false)
        // A click listener is used instead of a checked-change listener; by the time it runs, the
        // Switch has already toggled, so isChecked holds the new value. Inside this lambda, this
        // is the activity, not the view.
        capitalizeSwitch.setOnClickListener({
            val newValue = (it as Switch).isChecked
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean(MainActivity.KEY_CAPITALIZE_SONG_NAMES, newValue)
            editor.commit()
        })

        val resetSongSwitch = findViewById(R.id.switch_other_reset_song) as Switch
        // When the key is absent this switch defaults to true, unlike the other two, which default
        // to false.
        resetSongSwitch.isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.KEY_RESET_SONG_ON_OPEN, true)
        resetSongSwitch.setOnClickListener({
            val v = it as Switch
            val newValue = v.isChecked
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean(MainActivity.KEY_RESET_SONG_ON_OPEN, newValue)
            editor.commit()
        })

        val timerCompleteSwitch = findViewById(R.id.switch_other_timer_complete) as Switch
        timerCompleteSwitch.isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.KEY_TIMER_COMPLETE, false)
        timerCompleteSwitch.setOnClickListener({
            val v = it as Switch
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean(MainActivity.KEY_TIMER_COMPLETE, v.isChecked)
            editor.commit()
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // Up navigation goes through onBackPressed, so it behaves exactly like the system
                // back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
