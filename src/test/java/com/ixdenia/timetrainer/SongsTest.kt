/*
 * Robolectric tests for saving, listing, loading and deleting songs. Songs are saved through the
 * main screen's save dialog into files under filesDir/songs, named after the song. ActivitySongs
 * lists those files in a RecyclerView and returns the chosen song to MainActivity as an activity
 * result. Robolectric only records started activities, so the tests build ActivitySongs themselves
 * and deliver its result with receiveResult. Helpers find the dialog's EditText by walking the
 * view tree and fetch the list's ItemTouchHelper callback to act out swipes.
 */
package com.ixdenia.timetrainer

import android.app.Activity
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.songs.ActivitySongs
import com.ixdenia.timetrainer.trainers_new.TrainerBarBreaks
import com.ixdenia.timetrainer.trainers_new.TrainerRandomBeatDrop
import com.ixdenia.timetrainer.trainers_new.TrainerSpeedUpper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SongsTest {

    /**
     * A depth-first search in child order that returns the first EditText it finds, or null if the
     * tree holds none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEdit(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** Opens the save dialog, types the name and returns the dialog, Save not yet pressed. */
    private fun openSave(activity: MainActivity, name: String): android.support.v7.app.AlertDialog {
        // The idle lets the dialog show, so latestAlert returns it and not an earlier one.
        activity.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        val dialog = latestAlert()
        findEdit(dialog.window!!.decorView)!!.setText(name)
        return dialog
    }

    private fun save(activity: MainActivity, name: String) {
        openSave(activity, name).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The saved file is named exactly like the song, so a transformed name, such as "Blues", must
     * be looked up in its transformed form.
     */
    private fun songFile(activity: Activity, name: String) = File(activity.filesDir, "songs/$name")

    private fun openList(): Pair<ActivitySongs, RecyclerView> {
        // Built directly, because clicking btnShowSongs only records the start intent; returns the
        // screen together with its list view.
        val songs = Robolectric.buildActivity(ActivitySongs::class.java).setup().get()
        idle()
        return songs to songs.findViewById(R.id.list)!!
    }

    @Test
    fun saveNamesTheSongAndClearsTheChangeMark() {
        val activity = startMain().get()
        // One increment takes the default 60 BPM to 61; the title gains "*" as the change mark,
        // and the saved file later holds 61.
        activity.findViewById<Button>(R.id.incBpm)!!.performClick()
        idle()
        assertEquals("Default*", activity.text(R.id.textview_song_title))

        // With an empty field, Save is disabled.
        val dialog = openSave(activity, "")
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        // Typing "My/Song.1" leaves "MySong1" in the field, with '/' and '.' dropped.
        findEdit(dialog.window!!.decorView)!!.setText("My/Song.1")
        assertEquals("MySong1", findEdit(dialog.window!!.decorView)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("Song saved", latestAlert().title())
        assertEquals("MySong1", activity.text(R.id.textview_song_title))
        val json = JSONObject(songFile(activity, "MySong1").readText())
        assertEquals(61, json.getInt("bpm"))
    }

    @Test
    fun savingAnExistingNameAsksBeforeOverwriting() {
        val activity = startMain().get()
        // With name capitalising on, "blues" is stored as "Blues".
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(MainActivity.KEY_CAPITALIZE_SONG_NAMES, true).commit()
        save(activity, "blues")
        assertTrue(songFile(activity, "Blues").exists())

        // Raising the BPM to 90 lets the file's bpm show whether the old song was kept (60) or
        // overwritten (90).
        MetronomeController2.suggestBpm(90)
        // An empty field takes the hint, the song's current name
        save(activity, "")
        // The name already exists, so saving asks for confirmation first.
        val confirm = latestAlert()
        assertEquals("Filename already exists", confirm.title())
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(60, JSONObject(songFile(activity, "Blues").readText()).getInt("bpm"))

        // Saving again with the same name and accepting this time overwrites the file, which then
        // holds 90.
        save(activity, "Blues")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(90, JSONObject(songFile(activity, "Blues").readText()).getInt("bpm"))
    }

    @Test
    fun pickingASongFromTheListRestoresIt() {
        val controller = startMain()
        val activity = controller.get()
        MetronomeController2.suggestBpm(132)
        MetronomeController2.setAccent(3)
        MetronomeController2.setDivisions(2)
        // A five-minute timer, displayed later as "05:00"; the trainer's barsSolid = 2 shows as "2
        // solid" inside the brackets.
        MetronomeController2.setTimer(true, 5)
        MetronomeController2.setSelectedTrainer(TrainerBarBreaks(132).apply { barsSolid = 2 })
        save(activity, "Waltz")

        // Replacing the song with a fresh ObjSong clears it, so the restore after the pick has
        // something to change.
        MetronomeController2.setSong(ObjSong())
        assertEquals("No Trainer", activity.text(R.id.txtSongTrainer))

        activity.findViewById<Button>(R.id.btnShowSongs)!!.performClick()
        // The intent MainActivity started for a result is kept, because receiveResult needs it to
        // route the reply.
        val request = shadowOf(activity).nextStartedActivityForResult
        val (songs, list) = openList()
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Waltz", row.findViewById<TextView>(R.id.textview_song_name).text.toString())
        assertEquals("Bar Breaks : 1 solid : [ 2 solid : 1 muted ]", row.findViewById<TextView>(R.id.textview_trainer).text.toString())
        assertEquals("132", row.findViewById<TextView>(R.id.textview_song_bpm).text.toString())
        assertEquals("3:2", row.findViewById<TextView>(R.id.textview_song_beats).text.toString())
        // Clicking a row sets the result and finishes the list screen.
        row.performClick()
        assertTrue(songs.isFinishing)

        // Hands the list screen's result code and intent back to MainActivity, as the system
        // would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(songs).resultCode, shadowOf(songs).resultIntent)
        idle()
        assertEquals("Waltz", activity.text(R.id.textview_song_title))
        assertEquals("132", activity.text(R.id.display_pendulum_text_bpm))
        assertEquals("3:2", activity.text(R.id.btnBPM))
        assertEquals("05:00", activity.text(R.id.btnTimer))
        assertEquals("BBR", activity.text(R.id.btnTrainer))
        assertEquals("Bar Breaks : 1 solid : [ 2 solid : 1 muted ]", activity.text(R.id.txtSongTrainer))
    }

    @Test
    fun resetLoadsTheDefaultSong() {
        val activity = startMain().get()
        MetronomeController2.suggestBpm(150)
        save(activity, "Fast")
        activity.findViewById<Button>(R.id.btnShowSongs)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val (songs, _) = openList()
        // The reset button returns a result that loads the default song, titled "Default" at 60
        // BPM.
        songs.findViewById<Button>(R.id.button_reset_song)!!.performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(songs).resultCode, shadowOf(songs).resultIntent)
        idle()
        assertEquals("Default", activity.text(R.id.textview_song_title))
        assertEquals(60, MetronomeController2.getBPM())
    }

    @Test
    fun swipeLeftAsksThenDeletesAndDeleteAllEmptiesTheList() {
        val activity = startMain().get()
        save(activity, "One")
        save(activity, "Two")
        save(activity, "Three")
        val (songs, list) = openList()
        // The three songs saved above.
        assertEquals(3, list.adapter!!.itemCount)
        val callback = touchCallback(list)

        // onSwiped is called directly on the callback, with no gesture, and it opens a
        // confirmation dialog.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Declining keeps all three rows.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(3, list.adapter!!.itemCount)
        // Back or a tap outside the dialog brings the swiped row back too
        var rebound = -1
        // The observer records where an item-range change starts; cancelling the swipe on row 1
        // must report a change at 1, which redraws the swiped row.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { rebound = positionStart }
        })
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        latestAlert().cancel()
        idle()
        assertEquals(1, rebound)

        val holder = list.findViewHolderForAdapterPosition(0)!!
        // The name is read before deleting, so the file can be checked afterwards.
        val name = holder.itemView.findViewById<TextView>(R.id.textview_song_name).text.toString()
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, list.adapter!!.itemCount)
        assertFalse(songFile(activity, name).exists())

        // Delete all empties the list; the only file left in songs is "_defaultSong".
        shadowOf(songs).clickMenuItem(R.id.menu_songs_delete_all)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(listOf("_defaultSong"), File(activity.filesDir, "songs").list()!!.toList())

        // The screen recreated, as on rotation, keeps one list
        val recreated = Robolectric.buildActivity(ActivitySongs::class.java).setup().recreate().get()
        // After recreation, exactly one fragment holds the list.
        assertEquals(1, recreated.supportFragmentManager.fragments.size)
    }

    @Test
    fun savedStateKeepsEveryTrainersSettings() {
        startMain()
        // Three trainers, each with non-default settings.
        for (trainer in listOf(TrainerBarBreaks().apply { setRandom(true); setBarMutePercentage(0.3f) },
                TrainerRandomBeatDrop().apply { updateGradual(true); durationInSeconds = 120 },
                TrainerSpeedUpper(80, 120, 180))) {
            MetronomeController2.setSelectedTrainer(trainer)
            // The controller's JSON state is parsed back into an ObjSong; equal trainer text shows
            // the settings survived.
            val restored = ObjSong(JSONObject(MetronomeController2.JSON.toString()))
            assertEquals(trainer.getText(), restored.getTrainerText())
        }
    }
}
