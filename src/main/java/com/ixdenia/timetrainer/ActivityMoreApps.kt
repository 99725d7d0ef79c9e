/*
 * Displays a static layout only, with no action bar title, up arrow or handlers.
 */
package com.ixdenia.timetrainer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class ActivityMoreApps : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_apps)
    }
}
