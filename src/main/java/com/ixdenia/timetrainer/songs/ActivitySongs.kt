/*
 * Hosts the song list fragment and reports the user's choice back to the caller as an activity
 * result. Tapping a song, or the fragment's reset button, puts a "SONG_NAME" extra into a
 * RESULT_OK intent and finishes the activity. The options menu offers a delete-all action behind a
 * confirm dialog. That action wipes storage through ObjSongFactory, empties the fragment's list,
 * then shows a notice. songFragment is filled by showSongs and later read by the delete-all
 * handler.
 */
package com.ixdenia.timetrainer.songs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.R

/**
 * Implementing the listener is required, because SongFragment.onAttach throws when its host does
 * not implement it.
 */
class ActivitySongs : AppCompatActivity(), SongFragment.OnListFragmentInteractionListener {

    var songFragment: SongFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_songs)
        showSongs()
    }

    fun showSongs() {
        // The fragment is only added when the layout has its container. Otherwise songFragment
        // stays null, and the delete-all handler then skips clearing the list. A recreated
        // activity keeps the fragment that the system restored.
        if(findViewById<View>(R.id.manage_songs_fragment) != null) {
            songFragment = supportFragmentManager.findFragmentById(R.id.manage_songs_fragment) as SongFragment?
            if (songFragment != null) return

            songFragment = SongFragment.newInstance(1)

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // commit only schedules the add, so the fragment's view and its recycler are created
            // later, when the transaction runs.
            fragmentTransaction
            .add(R.id.manage_songs_fragment, songFragment!!)
            .commit()
        }
    }

    override fun onListFragmentInteraction(item: ObjSong?) {
        // item must be non-null; the !! throws otherwise. The adapter always passes the song
        // stored in the row's tag.
        Log.d("lslog", " Song has been clicked ${item!!.name}")

        val returnIntent = Intent()
        returnIntent.putExtra("SONG_NAME", item.name)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The reset path returns the fixed name "_default" under the same extra key, so the caller
     * reads one key in both cases.
     */
    override fun setDefaultSong() {
        val returnIntent = Intent()
        returnIntent.putExtra("SONG_NAME", "_default")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_songs, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> {
                // Up acts like back, and no result is set here, so the caller gets the default
                // canceled result.
                onBackPressed()
                return true
            }
            R.id.menu_songs_delete_all -> {
                askDeleteAll()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun askDeleteAll() {
        AlertDialog.Builder(this)
            .setTitle("Delete all songs")
            .setMessage("Are you sure you want to delete all songs?\n\nThis cannot be undone.")
            .setCancelable(true)
            .setNegativeButton("Cancel", { dialog, _ ->
                Log.d("lslog", "No thanks?")
            })
            .setPositiveButton("Delete", { dialog, _ ->
                ObjSongFactory.deleteAllSongs()
                // Storage is wiped before the adapter's list is cleared. The ?. skips the list
                // when no fragment was added.
                songFragment?.clearList()
                showDeletedSongs()
            }).create().show()
    }

    /**
     * This dialog is informational only; its OK button just dismisses it.
     */
    fun showDeletedSongs() {
        AlertDialog.Builder(this)
        .setTitle("All songs deleted")
        .setMessage("All songs have been deleted")
        .setCancelable(true)
        .setPositiveButton("OK", { dialog, _ -> })
        .create()
        .show()


    }

}
