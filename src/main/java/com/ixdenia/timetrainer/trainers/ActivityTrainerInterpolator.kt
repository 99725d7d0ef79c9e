/*
 * Shows the interpolator trainer layout under an action bar titled "Interpolator", whose up arrow
 * acts as back.
 */
package com.ixdenia.timetrainer.trainers

import android.os.Bundle
import android.view.MenuItem
import android.support.v7.app.AppCompatActivity
import com.ixdenia.timetrainer.R

class ActivityTrainerInterpolator : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trainer_interpolator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.title = "Interpolator"
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like the back key, and returning true marks the tap as
                // handled.
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
