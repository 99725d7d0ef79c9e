/*
 * Stores songs as JSON text files in a "songs" folder under the app's files directory, and keeps
 * one reserved file, "_defaultSong", for the last working state. mContext must be set before any
 * other call, because getDir builds the folder path from it. Each save method deletes any existing
 * file of the same name and then writes JSON taken from MetronomeController2 or from a given
 * ObjSong. getSongList reads every other file into the shared songs list, which getSong and
 * deleteSong then search by name. initCurrentSong restores currentSong from the reserved file only
 * when the reset-on-open preference is false.
 */
package com.ixdenia.timetrainer.Objects

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.ixdenia.timetrainer.MainActivity
import com.ixdenia.timetrainer.app.MetronomeController2
import java.io.File
import org.json.JSONObject

object ObjSongFactory {
    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, so it must be set before getDir or initCurrentSong
     * runs.
     */
    lateinit var mContext: Context
    var currentSong: ObjSong = ObjSong()
    /**
     * Only getSongList fills this list, so getSong returns null for every name until that method
     * has run.
     */
    private val songs: ArrayList<ObjSong> = ArrayList()
    private val defaultSongName = "_defaultSong"
    val FOLDER_NAME = "songs"

    fun initCurrentSong(): ObjSong {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)

        // The preference defaults to true when it is missing, so a fresh install starts with a new
        // ObjSong.
        if (!sharedPref.getBoolean(MainActivity.KEY_RESET_SONG_ON_OPEN, true)) {
            val defaultSong = File(getDir(), defaultSongName)
            // When the reserved file is missing, currentSong keeps its previous value instead of
            // being reset.
            if (defaultSong.exists()) {
                val JSON = JSONObject(defaultSong.readText())
                currentSong = ObjSong(JSON)
                // filename is set only when the stored name is not "_defaultSong", so a state
                // saved from a named song keeps its link to that song's file.
                if (currentSong.name.compareTo(defaultSongName) != 0) {
                    currentSong.filename = currentSong.name
                }
            }
        } else {
            currentSong = ObjSong()
        }
        return currentSong
    }

    fun getDefaultSong(): ObjSong {
        currentSong = ObjSong()
        return currentSong
    }

    fun getSong(songname: String): ObjSong? {
        // Returns the first loaded song with a matching name, so when names are duplicated the
        // earlier one wins.
        return songs.firstOrNull { it.name == songname }
    }

    fun saveMetronomeState() {
        val mfolder = getDir()
        val mfile = File(mfolder, defaultSongName)
        if (mfile.exists()) {
            mfile.delete() // we will would rewrite with the latest
        }

        // This writes to the same reserved file as saveCurrentSongState, so whichever of the two
        // runs last decides what initCurrentSong restores.
        val data = MetronomeController2.JSON.toString()
        mfile.writeText(data)
    }

    fun saveCurrentSongState(thisSong: ObjSong) {
        val mfolder = getDir()
        val mfile = File(mfolder, defaultSongName)
        if (mfile.exists()) {
            mfile.delete() // we will would rewrite with the latest
        }
        val data = thisSong.JSON.toString()
        mfile.writeText(data)
    }

    /**
     *  Saves the metronome's current state under the given filename
     */
    fun saveCurrentSong(filename: String) {
        val mfolder = getDir()
        val mfile = File(mfolder, filename)
        if (mfile.exists()) {
            mfile.delete() // we will would rewrite with the latest
        }
        // The controller is marked unchanged and given the filename before it is serialized.
        MetronomeController2.bChanged = false
        MetronomeController2.filename = filename
        val data = MetronomeController2.JSON.toString()
        mfile.writeText(data)
        Log.d("lslog", "File save to " + mfile.name)
    }

    /**
     * Saves the given song to a file named after the song's name
     */
    fun saveSong(thisSong: ObjSong) {
        val mfolder = getDir()
        // The file is named after thisSong.name, but deleteSong removes by thisSong.filename, so
        // the two agree only when filename was set from that same name.
        val mfile = File(mfolder, thisSong.name)
        if (mfile.exists()) {
            mfile.delete() // we will would rewrite with the latest
        }
        thisSong.bChanged = false

        val data = thisSong.JSON.toString()
        mfile.writeText(data)
        Log.d("lslog", "File save to " + mfile.name)
    }

    fun deleteAllSongs() {
        songs.clear()
        // walk also enters subfolders; directories are skipped by the isFile check.
        getDir().walk().forEach {
            if (it.isFile) {
                // This unbraced if wraps the existence check, so only files whose base name is
                // "_defaultSong" are kept.
                if (it.nameWithoutExtension != defaultSongName )
                if (it.exists()) {
                    it.delete()
                }
            }
        }
    }
    fun deleteSong(thisSong : ObjSong) {
        Log.d("lslog", "Deleting song")
        // The list entry is matched by name, but the file below is matched by filename.
        var songtodelete = songs.firstOrNull { it.name == thisSong.name }

        if (songtodelete != null) {
            Log.d("lslog", "removing ferom song list")
            songs.remove(songtodelete)
        }

        Log.d("lslog", "Deleting from fiel")

        // we would delete the file if it already exists
        val mfolder = getDir()
        val mfile = File(mfolder, thisSong.filename)
        if (mfile.exists()) {
            Log.d("lslog", "found and deleted")
            mfile.delete()
        }
    }

    fun getDir(): File {

        val sb = StringBuilder()
        sb.append( mContext.filesDir.absolutePath )
        sb.append(File.separator).append(FOLDER_NAME)

        val folder = File(sb.toString())
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    // Loads every saved song except the stored default-state file.
    fun getSongList(): ArrayList<ObjSong> {
        // The list is rebuilt from disk on every call, and the same ArrayList instance is returned
        // each time, so a caller holding it sees later clears.
        songs.clear()
        Log.d("lslog", "GETTING SONG LIST")
        getDir().walk().forEach {
            if (it.isFile) {

                if (it.nameWithoutExtension.compareTo(defaultSongName) != 0){
                    Log.d("lslog", "File " + it.toString())
                    // A file that is not valid JSON makes JSONObject throw, which ends the scan
                    // with the list only partly filled.
                    val JSON = JSONObject(it.readText())
                    val song: ObjSong = ObjSong(JSON)
                    // filename will be the filename on the file system
                    song.filename = it.nameWithoutExtension
                    songs.add(song)
                }
            }
        }
        Log.d("lslog", "GOT SONG LIST")
        return songs
    }
    /**
     * Compares names without extensions and includes the reserved file, so "Blues" matches both
     * "Blues" and "Blues.json"; it returns at the first match.
     */
    fun checkFilename(filename:String) : Boolean
    {
        getDir().walk().forEach {
            if (it.isFile) {
                Log.d("lslog", "File " + it.nameWithoutExtension)
                if ( it.nameWithoutExtension == filename ){
                    Log.d("lslog", "FILENAME MATCHES " + it.nameWithoutExtension + " " + filename)
                    return true
                }
            }
        }
        return false
    }

}
