/*
 * Shows an about screen whose four click handlers each open a fixed web address in whatever app
 * handles an ACTION_VIEW intent, while the action-bar up arrow closes the screen. The handlers
 * take a View so they fit the signature a layout onClick attribute requires, but they never use
 * the parameter.
 */
package com.ixdenia.timetrainer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

class ActivityAboutJustin : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_justin)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "About ExampleSite.example"
    }

    fun clickFacebook(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplesite"))
        startActivity(intent);
    }

    fun clickTwitter(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplesite"))
        startActivity(intent);
    }

    fun clickYouTube(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/examplesite"))
        startActivity(intent);
    }

    fun clickWebsite(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplesite.example"))
        startActivity(intent);
    }

    /**
     * Handle on back clicked from the action bar.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item, or any id other than the up arrow, falls through to the base class.
        when (item?.itemId) {
            android.R.id.home -> {
                // finish ends this activity rather than navigating to a declared parent, so the
                // user returns to whatever screen started it.
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
