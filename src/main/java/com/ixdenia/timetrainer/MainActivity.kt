/*
 * Runs the main metronome screen: it sets up the toolbar, navigation drawer and control buttons,
 * and turns each user action into calls on the shared MetronomeController2 object, which holds the
 * tempo, accent, divisions, volume, timer, trainer and playback state. After each change the
 * activity copies that state back into its views through refresh methods such as updateSongDeets,
 * updateTimerButton and updateTrainerText, posting most view changes with runOnUiThread. Songs are
 * held as an ObjSong from ObjSongFactory, picked through an ActivitySongs result and saved through
 * a name dialog. The display fragment is chosen from a stored preference. Two tap-tempo paths turn
 * tap intervals into a suggested BPM.
 */
package com.ixdenia.timetrainer

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import com.ixdenia.timetrainer.Displays.DisplayBase
import com.ixdenia.timetrainer.Displays.DisplayCircleDots
import com.ixdenia.timetrainer.Displays.DisplayPendulum
import com.ixdenia.timetrainer.Displays.DisplaySegments
import com.ixdenia.timetrainer.Displays.TapTempView
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.app.Consts
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.SoundType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.app.receivers.ITrainerReceiver
import com.ixdenia.timetrainer.dialogs.DialogFragmentBeats
import com.ixdenia.timetrainer.dialogs.DialogFragmentTimer
import com.ixdenia.timetrainer.dialogs.DialogFragmentVolume
import com.ixdenia.timetrainer.songs.ActivitySongs
import com.ixdenia.timetrainer.trainers.ActivityTrainers
import com.ixdenia.timetrainer.trainers.SpeedUpperTrainer
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.ui.AboutDialog
import com.ixdenia.timetrainer.ui.GrillAnimator
import com.ixdenia.timetrainer.ui.settings.SettingsDialog
import com.ixdenia.timetrainer.ui.trainers.TrainersDialog
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

/**
 * Implements the drawer, display-fragment and volume, timer and beats dialog listener interfaces,
 * so those components report straight back into this activity; as ITrainerReceiver it also answers
 * setSelectedTrainer and getCurrentTrainer.
 */
@Suppress("PrivatePropertyName")
class MainActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        Pendulum.OnFragmentInteractionListener,
        DisplayBase.OnFragmentInteractionListener,
        DialogFragmentVolume.VolumeDialogListener,
        DialogFragmentTimer.TimerDialogListener,
        DialogFragmentBeats.BeatsDialogListener,
        ITrainerReceiver

{

    // Keys into the default SharedPreferences; capitalisation is read in clickSave, timer
    // completion in showTimerDone, and display type in showDisplay and onStart.
    companion object {
        val KEY_CAPITALIZE_SONG_NAMES = "KEY_CAPITALIZE_SONG_NAMES"
        val KEY_RESET_SONG_ON_OPEN = "KEY_RESET_SONG_ON_OPEN"
        val KEY_TIMER_COMPLETE = "KEY_TIMER_COMPLETE"
        val KEY_DISPLAY_TYPE   = "KEY_DISPLAY_TYPE"
        val KEY_SOUND_GROUP    = "KEY_SOUND_GROUP"
    }

    private var mOA: ObjectAnimator? = null
    private var settingsDialog: SettingsDialog?  = null

    private var trainersDialog : TrainersDialog?  = null
    private var aboutDialog: AboutDialog?  = null

    // Assigned in onCreate; updateTrainerText and updateSongTitle read it without a check, so they
    // must not run before onCreate has bound these views.
    private lateinit var txtSongTrainer : TextView
    private lateinit var txtSongTitle: TextView

    private lateinit var toggle : ActionBarDrawerToggle

    // Looked up with findViewById; every use below null-checks them, so a layout without one of
    // these views simply skips that widget.
    private var  btnVolume       : Button?     = null
    private var  btnSave         : Button?     = null
    private var  btnShowSongs    : Button?     = null
    private var  trainersButton  : Button?     = null
    private var  btnTrainer      : Button?     = null
    private var  btnTimer        : Button?     = null
    private var  btnBPM          : Button?     = null
    private var  bpmDisplay      : TextView?   = null
    private var  incBpm          : Button?     = null
    private var  decBpm          : Button?     = null
    private var  txtBPMEnabled   : TextView?   = null

    private var  accentDisplay   : TextView?   = null
    private var  volumeSlider    : SeekBar?    = null

    // onActivityResult compares against this value to recognise the song picker's reply.
    private val REQUEST_CODE_SELECT_SONG = 1001

    // The song being edited; set first thing in onCreate and replaced when another song is picked,
    // so later code may read it without a null check.
    lateinit var objSong : ObjSong

    // Fragment currently shown in layout_display; it stays null until showDisplay runs, so every
    // caller checks it first.
    private var   currentDisplay   : DisplayBase?= null
    // 0 selects the pendulum, 1 the segments display and 2 the circle dots; showDisplay reloads it
    // from KEY_DISPLAY_TYPE.
    private var   currentDisplayID : Int         = 0

    private var   playToggle        : ToggleButton? = null

    private var   animator         : GrillAnimator?  = null
    private var   flashRunnable : Runnable? = null

    // Wall-clock times of taps on the display in the current run; resetTapTimer empties it 3000 ms
    // after the last tap.
    private var mTaps : ArrayList<Long> = arrayListOf<Long>()
    lateinit var tapTempoView : TapTempView
    // One-shot timer that ends a tapping run; onDisplayTapped cancels and recreates it on every
    // tap.
    private var mTapTimer : Timer? = null
    // Three taps give two intervals, which is the least onDisplayTapped averages before it
    // suggests a BPM.
    private val requiredTaps : Int = 3

    private val trainerDrawables : TrainerDrawables = TrainerDrawables()

    // The -1 marks that tapHandler has seen no tap yet; after that it holds the uptimeMillis of
    // the previous tap.
    private var lastTap : Long = -1
    // Recent tap intervals in ms for tapHandler, newest first, holding at most
    // Consts.TAPS_TO_INTERPOLATE entries.
    private var tapLengths : LinkedList <Long>  = LinkedList <Long> ()

    // False while the current trainer controls BPM; onDisplayTapped then ignores taps, and the +/-
    // buttons are disabled as well.
    private var bpmControlsEnabled : Boolean = true

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("lslog", "------------------------------------------------ONCREATE")
        // Keeps the screen awake while this activity is in front, so the metronome display doesn't
        // dim during practice.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The factory needs a Context before initCurrentSong can load the current song, so this
        // assignment must come first.
        ObjSongFactory.mContext = this
        objSong = ObjSongFactory.initCurrentSong()

        setContentView(R.layout.activity_main)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer : MyDrawerLayout = findViewById(R.id.drawer_layout)
        drawer.isSwipeOpenEnabled = false

        val navigationView : NavigationView = findViewById(R.id.nav_view)
        // A null tint list makes the drawer menu show its icons in their own colours rather than a
        // uniform tint.
        navigationView.itemIconTintList = null

        toggle = ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        // Brings the toolbar's drawer icon in line with the drawer's present open or closed state.
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)

        bpmDisplay      = findViewById<TextView>(R.id.bpmDisplay)
        playToggle      = findViewById<ToggleButton>(R.id.btnPlay)
        incBpm          = findViewById<Button>(R.id.incBpm)
        txtSongTitle    = findViewById(R.id.textview_song_title)
        txtSongTrainer  = findViewById(R.id.txtSongTrainer)

        btnSave = findViewById<Button>(R.id.btnSave)
        if (btnSave != null) {
            btnSave!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    clickSave()
                }
            })
        }

        btnShowSongs = findViewById<Button>(R.id.btnShowSongs)
        if (btnShowSongs != null) {
            btnShowSongs!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    showSongs()
                }
            })
        }

        btnBPM = findViewById<Button>(R.id.btnBPM)
        if (btnBPM != null) {
            btnBPM!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    showBPMDialog()
                }
            })
        }

        btnVolume = findViewById<Button>(R.id.btnVolume)
        if (btnVolume != null) {
            btnVolume!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    showVolumeDialog()
                }
            })
        }

        btnTimer = findViewById<Button>(R.id.btnTimer)
        if (btnTimer != null) {
            btnTimer!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    // A trainer that runs its own timer keeps the timer dialog closed
                    if (!MetronomeController2.getCurrentTrainer().controlsTimer()) {
                        showTimerDialog()
                    }
                }
            })
        }
        // Sets the timer button's label and colour from controller state before the first click
        // can happen.
        updateTimerButton()

        btnTrainer = findViewById<Button>(R.id.btnTrainer)
        if (btnTrainer != null) {
            btnTrainer!!.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View?) {
                    showTrainersDialog()
                }
            })
        }
        // The trainer button starts as "Off"; setSelectedTrainer relabels it when a trainer is
        // chosen.
        if (btnTrainer != null) btnTrainer!!.setText("Off")

        tapTempoView = findViewById(R.id.tap_tempo)

        initListeners()
        updateSongTitle()
        updateTrainerText()

        // The controller is initialised and given this activity before any of the calls below read
        // or change its state.
        MetronomeController2.doInit(this)
        MetronomeController2.attachActivity(this)

        // Only seeds the controller when it holds no song yet; when the activity is recreated, the
        // controller keeps its current tempo, volume and beats rather than having them reset to
        // the song's values.
        if (MetronomeController2.isSongEmpty()) {
            MetronomeController2.setSong(objSong)
            MetronomeController2.setVolume(100)
            MetronomeController2.suggestBpm(objSong.bpm)
            MetronomeController2.setAccent(objSong.beats)
            MetronomeController2.setDivisions(objSong.divisions)
            // The first SoundType value serves as the starting sound.
            MetronomeController2.setSelectedSound(SoundType.values()[0])
        }

        // On recreation the fragment manager restores the earlier display fragment itself, so a
        // new one is only added on a fresh start.
        if (savedInstanceState == null) {
            showDisplay()
        }

        // Pushes the controller's state into the freshly bound views.
        updateSongDeets()
        updateVolumeText()
    }

    // Asks the current display fragment to redraw, if one is shown.
    fun reset(){
        if (currentDisplay != null) currentDisplay!!.invalidate()
    }

    // Shows the controller's song name, with "*" added while its bChanged flag is set, so "Blues"
    // with unsaved edits reads "Blues*". The name is worked out on the calling thread and only the
    // text change is posted to the UI thread.
    fun updateSongTitle(){
        var songName = MetronomeController2.songName
        if (MetronomeController2.bChanged) songName+="*"

        runOnUiThread(object : Runnable {
            override
            fun run() {
                txtSongTitle.setText(songName)
            }
        })

    }

    // Asks for a song name and passes it to checkSaveFilename. A blank field saves under the hint,
    // which is the current name or "Default", and the Save button stays disabled for a song named
    // "Default" until something is typed.
    fun  clickSave() {
        val context : Context = this
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        val filter = SongNameFilter()

        input.filters = arrayOf<InputFilter>(filter)
        // A song with an empty name shows "Default" as the hint, and that is also the name used if
        // the field is left blank.
        if (objSong.name == "") {
            input.hint = "Default"
        }
        else {
            input.hint = objSong.name
        }
        val builder = AlertDialog.Builder(context)
        val dialog = builder
                .setTitle("Save song")
                .setMessage("Enter a name for this song")
                .setView(input)
                .setCancelable(true)
                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                    override
                    fun onClick(dialog: DialogInterface, which: Int) {}
                })
                .setPositiveButton("Save", object : DialogInterface.OnClickListener {
                    override
                    fun onClick(dialog: DialogInterface, which: Int) {
                        var songName = input.text.toString()
                        // Leaving the field blank saves under the hint text, which for a named
                        // song is that song's own name, so this path overwrites it after the
                        // existence check.
                        if (songName == "") {
                            songName = input.hint.toString()
                        }
                        val sharedPrefs : SharedPreferences  = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        if (sharedPrefs.getBoolean(KEY_CAPITALIZE_SONG_NAMES, false)){
                            Log.d("lslog", "Capitalising song names")
                            // capitalize upper-cases only the first character, so "blues shuffle"
                            // becomes "Blues shuffle".
                            songName = songName.capitalize()

                        }

                        Log.d("lslog", "Want to save song to filename $songName")
                        checkSaveFilename(songName)
                    }
                })

                .create()


        // getButton only returns the button once the dialog has been shown, so the enable logic
        // below has to come after show().
        dialog.show()

        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Saving a song still called "Default" is blocked until a name is typed.
        if (objSong.name == "Default") {
            button.isEnabled = false
        } else {
            button.isEnabled = true
        }

        // Re-checks the rule on every keystroke, so clearing the field again disables Save for the
        // "Default" song.
        val nameWatcher : TextWatcher = object: TextWatcher {
            override
            fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("lslog", ":$start $before $count $s")
                if ((objSong.name == "Default") && s.isNullOrEmpty()) {
                    button.isEnabled = false
                } else {
                    button.isEnabled = true
                }
            }
            override
            fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override
            fun afterTextChanged(s: Editable?) {
            }
        }


        input.addTextChangedListener(nameWatcher)
    }

    // Saves the current song under the given name; if ObjSongFactory reports the name taken, it
    // first asks to overwrite, and Cancel leaves both the file and objSong.name unchanged. Both
    // Save paths end the same way: save, rename objSong, then confirm.
    fun checkSaveFilename(filename : String) {
        var bExists = ObjSongFactory.checkFilename(filename)

        if (bExists){
            AlertDialog.Builder(this)
                    .setTitle("Filename already exists")
                    .setMessage("A song with this name already exists - do you want to overwrite it?")
                    .setCancelable(true)
                    .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {  }})

                    .setPositiveButton("Save", object : DialogInterface.OnClickListener {
                        override
                        fun onClick(dialog: DialogInterface, which: Int) {
                            // The in-memory name is only updated after the save call, so a
                            // cancelled overwrite keeps the old name.
                            ObjSongFactory.saveCurrentSong(filename)
                            objSong.name = filename
                            showSongSaved()
                        }
                    })
                    .create().show()
        }
        else {
            ObjSongFactory.saveCurrentSong(filename)
            objSong.name = filename
            showSongSaved()
        }

    }

    // Confirms the save and refreshes the title and trainer label so the new name shows at once.
    fun showSongSaved(){
        AlertDialog.Builder(this)
                .setTitle("Song saved")
                .setMessage("Song '" + objSong.name + "' has been saved")
                .setPositiveButton("OK", object: DialogInterface.OnClickListener{
                    override
                    fun onClick(dialog: DialogInterface, which: Int) {
                    }
                })
                .create().show()


        updateSongTitle()
        updateTrainerText()
    }


    // Stops the controller, then unchecks the play toggle on the UI thread, so it may be called
    // from a background thread.
    fun doUIStop(){
        MetronomeController2.setPlaying(false)
        runOnUiThread( object : Runnable {
            override fun run() {
                Log.d("lslog", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++ UI STOP INITIATEDD")

                if (playToggle != null){
                    playToggle!!.isChecked = false
                }
            }
        })
    }

    fun getREQUEST_CODE_SELECT_SONG(): Int {
        return REQUEST_CODE_SELECT_SONG
    }

    // The picker's choice comes back through onActivityResult under REQUEST_CODE_SELECT_SONG.
    fun showSongs(){
        Log.d("lslog", "Starting activity")
        val intent = Intent(this, ActivitySongs::class.java)
        startActivityForResult(intent, REQUEST_CODE_SELECT_SONG)
    }

    override
    // Loads the song named in the "SONG_NAME" extra. "_default" loads the default song; any other
    // name goes through getSong, and a null result leaves the current song in place. Cancelled
    // results and other request codes go to the superclass.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("lslog", "Got a result back")
        if ((requestCode == REQUEST_CODE_SELECT_SONG) && (resultCode == Activity.RESULT_OK)) {
            val result =  data?.extras?.getString("SONG_NAME")
            Log.d("lslog", "Got back a song name $result")
            if (result != null) {
                if (result == "_default") {
                    objSong = ObjSongFactory.getDefaultSong()
                    MetronomeController2.setSong(objSong)
                    updateSongDeets()
                }
                else{
                    val tempSong = ObjSongFactory.getSong(result)
                    if (tempSong != null) {
                        // A named song also becomes the factory's currentSong; the "_default"
                        // branch above leaves currentSong alone.
                        ObjSongFactory.currentSong = tempSong

                        objSong = tempSong
                        MetronomeController2.setSong(objSong)
                        updateSongDeets()
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Refreshes every song-related view from the controller: title, trainer text, BPM number,
    // whether the BPM controls are enabled (they are off while the trainer controls BPM), the
    // display's tempo, the beats label and the timer button.
    fun updateSongDeets(){
        updateSongTitle()
        updateTrainerText()
        val currentBpm : Int = MetronomeController2.getBPM()
        if (bpmDisplay != null) bpmDisplay!!.text = Integer.toString(currentBpm)
        val bpmControlled = MetronomeController2.getCurrentTrainer().controlsBPM()
        setBpmControlEnabled(!bpmControlled)
        if (currentDisplay!= null) currentDisplay!!.setBpm(currentBpm)

        updateBPMButton()
        updateTimerButton()

    }

    // Labels the button "beats:divisions" from objSong, so 4 beats with 2 divisions reads "4:2".
    fun updateBPMButton(){
        if (btnBPM != null) { btnBPM!!.text = objSong.beats.toString() + ":" + objSong.divisions.toString()  }
    }

    // Stops playback, then opens the beats dialog on objSong; the chosen values come back through
    // setBeats.
    fun showBPMDialog(){
        MetronomeController2.setPlaying(false)
        val dialog = DialogFragmentBeats()
        var args = Bundle()
        dialog.setArguments(args)
        dialog.setSongObject(objSong)
        dialog.show(supportFragmentManager, "bpm")
    }

    fun startAnimation(){
    }

    fun stopAnimation(){
    }

    override
    // Called back from the beats dialog: accent is set before divisions, and setChangedAndReset
    // runs last, after both values are in place.
    fun setBeats(beats: Int, divisions: Int) {
        MetronomeController2.setAccent(beats)
        MetronomeController2.setDivisions(divisions)
        MetronomeController2.setChangedAndReset()
    }


    // Stops playback before opening the volume dialog, which reads getVolume and reports back
    // through setVolume.
    fun showVolumeDialog(){
        MetronomeController2.setPlaying(false)
        val dialog = DialogFragmentVolume()
        dialog.show(supportFragmentManager, "volume")
    }

    override
    fun getVolume() = MetronomeController2.getMetronomeVolume()

    override
    // The dialog's progress is stored as the volume and shown as a percentage, for example 75
    // gives "75%".
    fun setVolume(progress: Int) {
        MetronomeController2.setVolume(progress)
        updateVolumeText()
    }

    fun updateVolumeText(){
        val volume  = MetronomeController2.getMetronomeVolume()
        if (btnVolume!= null ) btnVolume!!.text = volume.toString() + "%"
    }

    fun showAboutDialog(view: View) {
    }


    fun updateTrainerColor(selectedType : TrainerType){

    }

    // Does nothing while a SpeedUpperTrainer is active; otherwise it stops playback and opens the
    // timer dialog on objSong, whose choice returns through setTimer.
    fun showTimerDialog(){
        if (MetronomeController2.getCurrentTrainer() != null ){
            if (MetronomeController2.getCurrentTrainer() is SpeedUpperTrainer){
                return
            }
        }

        MetronomeController2.setPlaying(false)

        val dialog : DialogFragmentTimer = DialogFragmentTimer()
        dialog.setSongObject(objSong)
        dialog.show(supportFragmentManager, "timer")
    }

    override
    // Called back from the timer dialog; the controller gets the enabled flag and duration, then
    // the button and title are refreshed.
    fun setTimer(bEnabled: Boolean, duration: Int) {
        MetronomeController2.setTimer(bEnabled, duration)
        updateTimerButton()
        updateSongTitle()
    }

    // Gives the timer button one of three states: the trainer's remaining time on purple when the
    // trainer owns the timer, the song countdown on orange when the song timer is on, or "Off" on
    // the plain background. Each update is posted with runOnUiThread, so it may be called from any
    // thread.
    fun updateTimerButton(){

        if ((MetronomeController2.getCurrentTrainer() != null ) && MetronomeController2.getCurrentTrainer().controlsTimer()){
            runOnUiThread (object :Runnable {
                override fun run() {
                    if (btnTimer != null){
                        val tempTime : Long  = MetronomeController2.getCurrentTrainer().getTimeRemaining().toLong()
                        // formatElapsedTime takes seconds, so 90 remaining shows as "01:30".
                        var sTime : CharSequence = DateUtils.formatElapsedTime(tempTime)
                        btnTimer!!.text = sTime
                    }
                    if (btnTimer != null){
                        btnTimer!!.setBackgroundResource(R.drawable.button_rounded_purple)
                    }
                }})
        }
        else{
            if (MetronomeController2.bTimer) {
                runOnUiThread (object :Runnable {
                    override fun run() {
                        if (btnTimer != null ) {
                            // currentCountdown is kept in milliseconds, so it is divided by 1000
                            // first: 90000 ms shows as "01:30".
                            btnTimer!!.text = DateUtils.formatElapsedTime(MetronomeController2.currentCountdown / 1000)
                        }

                        if (btnTimer != null){
                            btnTimer!!.setBackgroundResource(R.drawable.button_rounded_orange)
                        }

                    }})
            }
            else {
                runOnUiThread (object :Runnable {
                    override fun run() {
                        if (btnTimer != null ) {
                            btnTimer!!.text = "Off"
                        }

                        if (btnTimer != null){
                            btnTimer!!.setBackgroundResource(R.drawable.button_rounded)
                        }

                    }}
                )

            }
        }

    }

    // Starts the song countdown, cancelling any running one first so only one timer exists. A
    // countdown that has run out (0 or less) is reloaded from objSong.timerMinutes, so 5 minutes
    // gives 300000 ms; otherwise it resumes from the time left. The new timer ticks every 1000 ms
    // and is stored on the controller.
    fun startTimer(){

        killTimer()

        var currentCountdown : Long = MetronomeController2.currentCountdown

        if (currentCountdown <= 0){
            MetronomeController2.currentCountdown = objSong.timerMinutes.toLong() *  60 * 1000
            updateTimerButton()
        }

        MetronomeController2.timer = MainCountDownTimer(this,
                MetronomeController2.currentCountdown,1000).start()
    }


    // Shows the completion alert only when the KEY_TIMER_COMPLETE preference is on, and it
    // defaults to off.
    fun showTimerDone(){
        val context : Context = this

        val sharedPrefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        if (sharedPrefs.getBoolean(KEY_TIMER_COMPLETE, false)) {

            AlertDialog.Builder(context)
                    .setTitle("Timer Completed")
                    .setMessage("The timer has completed.")
                    .setCancelable(true)
                    .setNeutralButton("OK",object : DialogInterface.OnClickListener {
                        override
                        fun onClick(dialog: DialogInterface, which: Int) {}
                    })
                    .create().show()
        }
    }

    // Cancels and clears the controller's timer but leaves currentCountdown as it is, so a later
    // startTimer resumes from the time left.
    internal fun killTimer() {
        if (MetronomeController2.timer != null) {
            MetronomeController2.timer!!.cancel()
            MetronomeController2.timer = null
        }

        updateTimerButton()
    }

    // Stops playback, then opens ActivityTrainers.
    fun showTrainersDialog() {

        MetronomeController2.setPlaying(false)

        startActivity(Intent( this,
             ActivityTrainers::class.java))

    }


    override
    // Receives the chosen trainer: it labels the trainer button with that type's code (or "Off"),
    // shows purple for any active trainer, then refreshes the BPM controls, timer button, trainer
    // text and title. The BPM lock follows the controller's current trainer, not the argument. A
    // null argument throws at the !!, and every other call returns true.
    fun setSelectedTrainer(thisTrainer : TrainerBase?): Boolean {

        val trainerType : TrainerType = thisTrainer!!.getTrainerType()

        when (trainerType){
            TrainerType.TRAINER_OFF ->{
                if (btnTrainer != null) {btnTrainer!!.setText("Off")}
            }
            TrainerType.BAR_BREAKS ->{
                if (btnTrainer != null) {btnTrainer!!.setText("BBR")}
            }
            TrainerType.RANDOM_BEAT_DROP ->{
                if (btnTrainer != null) {btnTrainer!!.setText("RBD")}
            }
            TrainerType.SPEED_UPPER ->{
                if (btnTrainer != null) {btnTrainer!!.setText("SPU")}
            }
            TrainerType.STEP_UPPER ->{
                if (btnTrainer != null) {btnTrainer!!.setText("STU")}
            }
            TrainerType.INTERPOLATOR ->{
                if (btnTrainer != null) {btnTrainer!!.setText("INT")}
            }

            else -> {
                if (btnTrainer != null) {btnTrainer!!.setText("Off")}
            }
        }

        if( trainerType == TrainerType.TRAINER_OFF) {
            if (btnTrainer != null) {btnTrainer!!.setBackgroundResource( R.drawable.button_rounded  )}
        }
        else {
            if (btnTrainer != null) {btnTrainer!!.setBackgroundResource( R.drawable.button_rounded_purple  )}
        }

        setBpmControlEnabled(!MetronomeController2.getCurrentTrainer().controlsBPM())
        updateTimerButton()
        updateTrainerText()
        updateSongTitle()

        return true
    }


    // Shows the text the controller's current trainer reports for itself.
    fun updateTrainerText(){
        txtSongTrainer.setText(MetronomeController2.getCurrentTrainer().getText())

    }


    fun getCurrentDisplay(): DisplayBase? {
        return currentDisplay
    }

    fun setCurrentDisplay(currentDisplay: DisplayBase?) {
        this.currentDisplay = currentDisplay
    }

    fun getCurrentDisplayID() = currentDisplayID

    fun setCurrentDisplayID(currentDisplayID: Int) {
        this.currentDisplayID = currentDisplayID
    }

    fun setDisplay(newDisplay: Int){
        currentDisplayID = newDisplay
        showDisplay()
    }

    // Swaps in the display fragment named by KEY_DISPLAY_TYPE, doing nothing if the layout has no
    // layout_display. Tempo, beats and divisions are set before the transaction so the new display
    // starts with the current state, and start() runs as soon as the commit is queued.
    fun showDisplay(){
        if (findViewById<View>(R.id.layout_display) != null){
            currentDisplayID = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_DISPLAY_TYPE,0)

            val newDisplay: DisplayBase = getCurrentDisplayFragment()
            newDisplay.setBpm(MetronomeController2.getBPM())
            newDisplay.setBeatsAndDivisions(MetronomeController2.getBeat(),MetronomeController2.getDivision())

            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.layout_display, newDisplay)
                    .commit()

            currentDisplay           = newDisplay
            currentDisplay!!.start()
        }

    }

    // Maps currentDisplayID to a new fragment; unknown ids fall back to the pendulum, so 5 gives
    // DisplayPendulum.
    fun getCurrentDisplayFragment(): DisplayBase {
        val id = currentDisplayID
        val result : DisplayBase

        when (id){
            0 ->{ result =  DisplayPendulum.newInstance()  }
            1 ->{ result =  DisplaySegments.newInstance()  }
            2 ->{ result =  DisplayCircleDots.newInstance()  }
            else -> { result =  DisplayPendulum.newInstance()  }
        }

        return result
    }

    override
    fun onFragmentInteraction(uri: Uri){
        TODO("not implemented")
    }

    override
    // Sends the tempo again once the display reports that it has loaded.
    fun onDisplayLoaded() {
        if (currentDisplay != null)
        {
            currentDisplay!!.setBpm(MetronomeController2.getBPM())
        }
    }

    fun getMTaps(): ArrayList<Long> {
        return mTaps
    }

    fun setMTaps(mTaps: ArrayList<Long>) {
        this.mTaps = mTaps
    }

    fun getMTapTimer(): Timer? {
        return mTapTimer
    }

    fun setMTapTimer(mTapTimer: Timer?) {
        this.mTapTimer = mTapTimer
    }

    fun getRequiredTaps(): Int {
        return requiredTaps
    }

    override
    // Tap tempo on the display. Each tap restarts the 3000 ms reset timer. From the third tap on,
    // the BPM comes from the mean interval over the whole run: taps at 0, 500 and 1000 ms give
    // (500+500)/2 = 500 ms, and 60/0.5 = 120 BPM. A fourth tap at 1600 ms gives 1600/3 ≈ 533 ms,
    // which is 112.5 and truncates to 112.
    fun onDisplayTapped(){

        // Taps are ignored while a trainer controls BPM.
        if (!bpmControlsEnabled) { return }

        var nTime : Long = System.currentTimeMillis()
        Log.d("lslog", "Adding  tap (" + mTaps.size + ") " + nTime)
        mTaps.add(nTime)

        // Any pending reset of the run is cancelled, so the run keeps going as long as taps stay
        // under 3000 ms apart.
        if (mTapTimer != null){
            mTapTimer!!.cancel()
            mTapTimer = null
        }
        stopTapTempoAnimator()

        if (mTaps.size == 1 ){
            Log.d("lslog","First tap")
            // The "2 more" text matches requiredTaps of 3.
            tapTempoView.setText("2 more taps")
        }else{
            if (mTaps.size >= requiredTaps){
                var nLengths = 0.0
                var i  : Int = 1
                val maxj  : Int = mTaps.size-1

                while (i <= maxj){
                    // The sum of these consecutive gaps equals the last tap minus the first.
                    var nAdd : Long = (mTaps[i]-mTaps[i-1])
                    Log.d("lslog","Adding " + nAdd)
                    nLengths += nAdd
                    i++
                }

                // Average over the intervals between taps, which are one fewer than the taps
                var nAverage = nLengths/(mTaps.size-1)/1000
                Log.d("lslog","Average is " + nAverage)
                var nBpm : Int = (60.0/nAverage).toInt()
                tapTempoView.setText("Tap BPM : " + nBpm.toString())
                Log.d("lslog","Tapping timer to new bpm " + nBpm)
                MetronomeController2.suggestBpm(nBpm)
            }
            else{
                // With requiredTaps at 3 this branch is only reached with two taps, which leaves
                // one tap to go.
                var nLeft : Int = requiredTaps - mTaps.size
                if (nLeft == 1){
                    tapTempoView.setText("1 more tap")
                }
                else{
                    tapTempoView.setText(nLeft.toString() + " more taps")
                }
            }
        }

        // Rearms the reset timer and the tap animation after every tap.
        startTapTimer()
        startTapTempoAnimator()
    }


    fun getMOA(): ObjectAnimator?{
        return mOA
    }


    fun setMOA(mOA: ObjectAnimator?){
        this.mOA = mOA
    }

    fun startTapTempoAnimator(){
        tapTempoView.setVisibility(View.VISIBLE)
        tapTempoView.startTapTempoAnimator()
    }

    fun stopTapTempoAnimator(){
        tapTempoView.stopTapTempoAnimator()
    }

    fun startTapTimer(){

        // A new non-daemon Timer is made on each call; its task runs on the timer's background
        // thread 3000 ms later.
        mTapTimer = Timer("TapTimer", false)
        if (mTapTimer != null){
            mTapTimer!!.schedule(object: TimerTask() {
                override
                fun run(){
                    resetTapTimer()
                }}, 3000)
        }
    }

    // Runs on the tap timer's thread: it empties the tap run and cancels the timer, then posts
    // hiding of the tap view to the UI thread.
    fun resetTapTimer(){
        mTaps.clear()
        if (mTapTimer != null) mTapTimer!!.cancel()
        mTapTimer = null

        runOnUiThread (object :Runnable {
            override fun run() {
                stopTapTempoAnimator()
                tapTempoView.setVisibility(View.INVISIBLE)
            }
        })

    }

    override
    // Back first closes an open drawer; only with the drawer closed does it leave the activity.
    fun onBackPressed() {
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    override
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override
    // The settings action opens ActivitySettings; any other item goes to the superclass.
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_settings) {
            startActivity(Intent( this,
                    ActivitySettings::class.java))
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override
    // Starts the activity or web page for the chosen drawer item, then closes the drawer whichever
    // item it was. Returning true marks the item as selected.
    fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        if (id == R.id.nav_how_to_use) {
            startActivity(Intent( this,
                    ActivityHowToUse::class.java))
        } else if (id == R.id.nav_about) {
            startActivity(Intent( this,
                    ActivityAboutJustin::class.java))
        } else if (id == R.id.nav_visit_justin) {

            // Opens the site in whatever app handles web links.
            val i : Intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.music-tutor.example"))
            startActivity(i)

        } else if (id == R.id.nav_rate) {

            rateApp()


        } else if (id == R.id.nav_contact) {

            contactSupport()


        }
        else if (id == R.id.nav_leafcutter) {


            startActivity(Intent( this,
                   ActivityLeafcutter::class.java))

        }

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    // Opens a chooser for a prefilled support email. The message/rfc822 type limits it to
    // mail-capable apps, and if none exists a toast is shown instead of a crash.
    private fun contactSupport() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app-maker.example")) // recipients
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support for Beat Keeper Android")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Write your message here") // plain text body
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email..."))

        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }

    }

    // Appended with the runtime package name to form the store link for this app.
    private val url_market_details = "market://details?id="
    private
    val applicationId get() = packageName

    // Opens this app's store page. NO_HISTORY keeps the store out of the back stack, and
    // MULTIPLE_TASK with NEW_DOCUMENT (API 21+) or CLEAR_WHEN_TASK_RESET (API 14–20) keeps it from
    // staying inside this app's task. If no app can take the market link, an alert is shown.
    fun rateApp() {
        try {
            val rateIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(url_market_details + applicationId))
            var flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            if (Build.VERSION.SDK_INT >= 21) {
                flags = flags or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            } else if (Build.VERSION.SDK_INT >= 14) {
                flags = flags or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
            }
            rateIntent.addFlags(flags)
            startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {


            AlertDialog.Builder(this)
                    .setTitle("Store not available")
                    .setMessage("There is a problem connecting.  Please try again later or contact support.")
                    .setCancelable(true)
                    .setNeutralButton("OK", object : DialogInterface.OnClickListener {
                        override
                        fun onClick(dialog: DialogInterface, which: Int) {
                        }
                    })
                    .create().show()

        }

    }

    override
    // Playback stops whenever the activity is no longer visible.
    fun onStop() {
        super.onStop()
        MetronomeController2.setPlaying(false)

    }


    // Binds the BPM +/- buttons. A tap on either button goes to its click listener class, and a
    // long press on + raises the tempo by 10.
    private fun initListeners() {
        flashRunnable = object : Runnable {
            override
            fun run() {
                if (animator != null) animator!!.flash()
            }
        }

        decBpm = findViewById<Button>(R.id.decBpm)

        if (decBpm != null) {
            decBpm!!.setLongClickable(true)
        }
        if (decBpm != null) decBpm!!.setOnLongClickListener(DecBpmLongClickListener())
        if (decBpm != null) decBpm!!.setOnClickListener(DecBpmClickListener())

        incBpm = findViewById(R.id.incBpm) as Button
        if (incBpm != null) {
            incBpm!!.setLongClickable(true)
        }

        if (incBpm != null) {
            incBpm!!.setOnLongClickListener( object : View.OnLongClickListener {
                override
                fun onLongClick(v: View): Boolean {
                    decBpm!!.setLongClickable(false)
                    decBpm!!.setLongClickable(true)
                    MetronomeController2.increaseBpm(10)
                    return true
                }
            })
        }
        if (incBpm != null) incBpm!!.setOnClickListener(IncBpmClickListener())


        // This notice is hidden or shown by setBpmControlEnabled.
        txtBPMEnabled   = findViewById<TextView>(R.id.textview_bpm_enabled)

    }

    fun saveSong(){
    }

    fun scheduleTick(miliseconds : Long){
    }

    // Stores the tempo in objSong, persists it through saveCurrentSongState, passes it to the
    // display and refreshes the title.
    fun setBpm(nBpm : Int){
        objSong.setBPM(nBpm)
        ObjSongFactory.saveCurrentSongState(objSong)

        if (currentDisplay != null) currentDisplay!!.setBpm(nBpm)
        updateSongTitle()

        Log.d("lslog", "Setting display bpm here with display " + currentDisplay)
    }

    // Layout click handler: the toggle's new checked state is sent to the controller.
    fun playToggleClicked(view: View) {
        // Is the toggle on?
        Log.d("lslog", "================ STARTING TO PLAY HERE =====================")
        val on = (view as ToggleButton).isChecked

        MetronomeController2.setPlaying(on)
    }

    // Brings the UI in line with the play state. The toggle is set on the UI thread, and the
    // display's setPlaying is called on the calling thread. On stop, both the song timer and a
    // trainer-owned timer are cancelled, keeping their remaining countdown.
    fun setPlaying(bPlay: Boolean){

        Log.d("lslog", "=============================================================================================================")
        Log.d("lslog", "Main activity is set playing " + bPlay)
        Log.d("lslog", "ON ENTRY Play toggle is checked " + playToggle?.isChecked)

        runOnUiThread (object : Runnable {
            override
            fun run() {
                if (bPlay){
                    Log.d("lslog", "Setting play checked")
                    if (playToggle!= null){ playToggle!!.isChecked = true }
                }
                else{
                    Log.d("lslog", "Setting play NOT checked")
                    Log.d("lslog", "Play toggle is " + playToggle.toString())
                    Log.d("lslog", "Play toggle before is checked " + playToggle?.isChecked)

                    if (playToggle!= null){ playToggle!!.isChecked = false }

                    Log.d("lslog", "Play toggle is checked " + playToggle?.isChecked)
                }
            }
        })

        Log.d("lslog", "Current display is " + currentDisplay)
        if (currentDisplay!= null){
            currentDisplay!!.setPlaying(bPlay)
        }

        if (!bPlay){
            if( objSong.bTimer){
                killTimer()
            }
            // A trainer-owned timer is cancelled on stop as well, and its button is refreshed.
            if (MetronomeController2.getCurrentTrainer().controlsTimer()){
                killTimer()
                updateTimerButton()
            }

        }
        if (bPlay) {
            Log.d("lslog", "Statring animation")

            startAnimation()
        }
        else {
            Log.d("lslog", "Stopping animation")

            stopAnimation()
        }
        Log.d("lslog", "=============================================================================================================")
    }

    // Layout click handler mapping the toggle's checked state to the controller's mute flag.
    fun muteToggleClicked(view: View) {
        // Is the toggle on?
        if ((view as ToggleButton).isChecked) {
            MetronomeController2.setMuted(true)
        }
        else {
            MetronomeController2.setMuted(false)
        }
    }

    // Button-based tap tempo using uptimeMillis. The first tap shows "TAP" and only records the
    // time. Each later tap within Consts.MAX_TAP_LENGTH adds its interval to the rolling window
    // and suggests a BPM straight away.
    fun tapHandler(view: View) {

        var currentTime : Long = SystemClock.uptimeMillis()

        if (lastTap == -1L){
            lastTap = currentTime
            if (bpmDisplay != null) bpmDisplay!!.text = "TAP"
        }else{
            var tapDiff = currentTime-lastTap
            // A gap over 2000 ms is treated as the start of a new tapping run. That tap only
            // becomes the new reference, drops the old run's intervals and suggests no BPM.
            if (tapDiff > Consts.MAX_TAP_LENGTH) {
                tapLengths.clear()
                lastTap = currentTime
                if (bpmDisplay != null) bpmDisplay!!.text = "TAP"
            } else  {

                // The newest interval goes to the front, so removeLast drops the oldest; the
                // window never grows past Consts.TAPS_TO_INTERPOLATE.
                if (tapLengths.size == Consts.TAPS_TO_INTERPOLATE){ tapLengths.removeLast() }
                tapLengths.addFirst(currentTime-lastTap)
                MetronomeController2.suggestBpm(getInterpolatedTapTime())
                lastTap = currentTime
            }
        }

    }

    // Converts the mean interval to BPM as 60000 / mean ms, rounded: intervals 500, 520 and 480
    // average 500 ms, giving 120. It is only called after an interval has been added, so the list
    // is never empty here.
    private fun getInterpolatedTapTime(): Int {
        var length  = 0f
        for (i in 0..tapLengths.size-1) {  length += tapLengths[i]  }
        length = length /tapLengths.size
        return Math.round(60 * 1000 / length)
    }

    fun settingsClicked(view: View){
        showSettings()
    }

    fun trainerSettingsClicked(view: View){
        showTrainerSettings()
    }

    private fun showTrainerSettings() {
    }


    fun ixdeNiaClicked(view: View){
        val url : String = "http://www.music-tutor.example"
        val i : Intent = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }


    override
    // Refreshes every song view each time the activity becomes visible, such as on return from
    // another screen, and rebuilds the display only when the stored display type differs from the
    // one shown.
    fun onStart() {
        super.onStart()
        Log.d("lslog", "------------------------------------------------ONSTART")
        updateSongDeets()
        Log.d("lslog", "Display type is " + currentDisplayID)

        if(currentDisplayID != PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_DISPLAY_TYPE, 0)) {
            showDisplay()
        }
    }

    override
    fun onRestart() {
        super.onRestart()

        Log.d("lslog", "------------------------------------------------ONRESTART")
    }

    // Layout click handlers stepping the accent by +1 or -1 through the controller.
    fun incAccent(v : View) {
        MetronomeController2.incAccent(+1)
    }

    fun decAccent(v : View) {
        MetronomeController2.incAccent(-1)
    }
    // Ignores its argument: the label and display are rebuilt from the controller's beat and
    // division, and the title is refreshed.
    fun setAccent(accent: Int) {
        if (btnBPM != null) {btnBPM!!.text = MetronomeController2.getBeat().toString() + ":" + MetronomeController2.getDivision().toString() }
        updateSongTitle()
        if (currentDisplay != null) currentDisplay!!.setBeatsAndDivisions(MetronomeController2.getBeat(), MetronomeController2.getDivision())

    }

    // Like setAccent, it reads beat and division back from the controller rather than using the
    // argument.
    fun setDivisions(divisions: Int) {
        if (btnBPM != null) {btnBPM!!.text = MetronomeController2.getBeat().toString() + ":" + MetronomeController2.getDivision().toString() }
        updateSongTitle()
        if (currentDisplay != null) currentDisplay!!.setBeatsAndDivisions(MetronomeController2.getBeat(), MetronomeController2.getDivision())
    }

    fun getBpmControlsEnabled(): Boolean {
        return bpmControlsEnabled
    }

    // Changes only the flag; setBpmControlEnabled below also updates the widgets.
    fun setBpmControlsEnabled(bpmControlsEnabled: Boolean) {
        this.bpmControlsEnabled = bpmControlsEnabled
    }

    // Enables or disables the +/- buttons, shows txtBPMEnabled only while they are disabled, and
    // sets the flag that also gates display taps.
    fun setBpmControlEnabled(bEnabled : Boolean){

        bpmControlsEnabled = bEnabled

        if ( incBpm != null     ) {incBpm!!.isEnabled       = bEnabled}
        if ( decBpm != null     ) {decBpm!!.isEnabled       = bEnabled}
        if ( txtBPMEnabled != null ) {
            if (bEnabled){ txtBPMEnabled!!.visibility = View.GONE}
            else { txtBPMEnabled!!.visibility      = View.VISIBLE}
        }
    }

    override
    // Returns the controller's current trainer.
    fun getCurrentTrainer(): TrainerBase {
        return MetronomeController2.getCurrentTrainer()
    }

    override
    fun getSelectedTrainerType(): TrainerType {
        TODO("not implemented")
    }

    private fun showSettings() {
    }


}
