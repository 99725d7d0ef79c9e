/*
 * Shows the how-to-use text on a screen whose action bar up arrow closes it.
 */
package com.ixdenia.timetrainer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

class ActivityHowToUse : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "How to use"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // finish() rather than up navigation, so the screen beneath resumes as it was
                // left.
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
