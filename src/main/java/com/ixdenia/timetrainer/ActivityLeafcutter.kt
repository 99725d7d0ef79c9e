/*
 * Presents an about screen for a second publisher in the same way: four click handlers each send
 * an ACTION_VIEW intent for a fixed web address, and the up arrow finishes the activity. Here the
 * action bar is dereferenced with !! both times, so a theme without one makes onCreate throw.
 */
package com.ixdenia.timetrainer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

class ActivityLeafcutter : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leafcutter)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Maple Softworks"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun clickFacebook(v: View) {
        // startActivity hands the link to the system; if no app can view it, the
        // ActivityNotFoundException propagates, since nothing here catches it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/MapleSoftworks"))
        startActivity(intent);
    }

    fun clickTwitter(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/maplesoftworks"))
        startActivity(intent);
    }

    fun clickYouTube(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/maplesoftworks"))
        startActivity(intent);
    }

    fun clickWebsite(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maplesoftworks.example"))
        startActivity(intent);
    }
}
