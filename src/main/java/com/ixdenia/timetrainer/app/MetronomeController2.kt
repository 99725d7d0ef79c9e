/*
 * Singleton that holds the metronome's live state (tempo, beats per bar, divisions, sound set,
 * trainer and countdown) and pushes changes to a BeatPlayer3 and, while one is attached, to
 * MainActivity. doInit has to run first: it reads every raw sound into memory, builds the player,
 * applies the saved sound group and then loads the current song through setSong. Most setters also
 * write their value into the loaded ObjSong and call setChanged, which marks the song dirty and
 * saves state, except while setSong is loading. setPlaying starts and stops the player together
 * with a CountDownTimer. That timer is driven either by the user's minute timer or by a trainer
 * that controls the timer.
 */
package com.ixdenia.timetrainer.app

import android.os.CountDownTimer
import android.preference.PreferenceManager
import com.ixdenia.timetrainer.MainActivity
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.Objects.ObjTrainerFactory
import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.enums.SoundType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.app.receivers.ISettingsReceiver
import com.ixdenia.timetrainer.app.receivers.ITrainerReceiver
import com.ixdenia.timetrainer.audio.BeatPlayer3
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.trainers_new.TrainerMetronome
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * As a Kotlin object, this state is shared by the whole process. bplayer is lateinit, so any
 * method that touches it throws UninitializedPropertyAccessException until doInit has run.
 */
object MetronomeController2 : ITrainerReceiver, ISettingsReceiver {

    var DEFAULT_SONG_NAME = "Default"
    var filename = ""
    var id = 0
    var dtCreated = 0.0
    var bChanged = false
    /**
     * Milliseconds left on the countdown. A value of zero or less makes the next start refill it.
     * setSelectedTrainer stores -1 here so that a timer-controlling trainer supplies a fresh
     * duration.
     */
    var currentCountdown: Long = 0
    var timer: CountDownTimer? = null
    var bTimer = false
    var timerMinutes: Long = 0

    /**
     * The tempo is kept in an AtomicInteger, and the BPM setters below clamp it between
     * Consts.MIN_BPM and Consts.MAX_BPM.
     */
    private val currentBpm = AtomicInteger(Consts.DEFAULT_BPM)
    var currentSelectedSound = SoundType.values()[0]
    private var accent = 1
    private var divisions = 1
    private val playing = AtomicBoolean(false)

    /**
     * The ids come in triples of primary, secondary and division clips. setSelectedSound reads the
     * triples by SoundType ordinal, so their order is tied to the enum's order.
     */
    internal var sound_ids = intArrayOf(
        R.raw.cowbell_primary, R.raw.cowbell_secondary, R.raw.cowbell_division,
        R.raw.cubase_primary, R.raw.cubase_secondary, R.raw.cubase_division,
        R.raw.loops_primary, R.raw.loops_secondary, R.raw.loops_division,
        R.raw.logic_primary, R.raw.logic_secondary, R.raw.logic_division,
        R.raw.engine_primary, R.raw.engine_secondary, R.raw.engine_division,
        R.raw.gamer_primary, R.raw.gamer_secondary, R.raw.gamer_division,
        R.raw.pluck_primary, R.raw.pluck_secondary, R.raw.pluck_division,
        R.raw.toolsy_primary, R.raw.toolsy_secondary, R.raw.toolsy_division,
        R.raw.rimshake_primary, R.raw.rimshake_secondary, R.raw.rimshake_division,
        R.raw.shaker_primary, R.raw.shaker_secondary, R.raw.shaker_division,
        R.raw.triangle_primary, R.raw.triangle_secondary, R.raw.triangle_division,
        R.raw.woody_primary, R.raw.woody_secondary, R.raw.woody_division
    )
    /**
     * Raw bytes of each clip, appended by initSoundPairs in the same order as sound_ids.
     */
    private val sounds = ArrayList<ByteArray>()

    private var currentTrainer: TrainerBase = TrainerMetronome(currentBpm.get())

    private var activity: MainActivity? = null
    private var volume = 50
    private lateinit var bplayer: BeatPlayer3

    /**
     * While bInitialising is true, setChanged does nothing, so applying a song's own values does
     * not mark it dirty or save it.
     */
    var bInitialising = false
    var bInitialised = false
    private var objSong: ObjSong? = null

    fun isSongEmpty(): Boolean {
        return objSong == null
    }

    /**
     * objSong is assigned before the setters run because setAccent, suggestBpm and setDivisions
     * write back through objSong!!. The trainer is built with the song's bpm, and bChanged is
     * cleared once everything has been applied.
     */
    fun setSong(newSong: ObjSong) {
        bInitialising = true
        objSong = newSong

        filename = newSong.filename
        setAccent(objSong!!.beats)
        suggestBpm(objSong!!.bpm)
        setDivisions(objSong!!.divisions)
        setTimer(newSong.bTimer, newSong.timerMinutes)

        // A song with no stored trainer falls back to TRAINER_OFF.
        if (objSong!!.trainer != null) {
            setSelectedTrainer(ObjTrainerFactory.createTrainer(objSong!!.trainer!!).apply { bpm = objSong!!.bpm })
        } else {
            // Default to OFF
            setSelectedTrainer(ObjTrainerFactory.createTrainer(TrainerType.TRAINER_OFF).apply { bpm = objSong!!.bpm })
        }

        bInitialising = false
        bChanged = false
    }

    /**
     * Each real edit refreshes the song title and saves the metronome state at once. Batching
     * these calls would change how often state is written.
     */
    fun setChanged() {
        if (!bInitialising) {
            bChanged = true
            if (activity != null) {
                activity!!.updateSongTitle()
            }
            ObjSongFactory.saveMetronomeState()
        }
    }

    fun setChangedAndReset() {
        setChanged()
        reset()
    }

    fun reset() {
        bplayer.reset()
        if (activity != null) {
            activity!!.reset()
        }
    }

    fun attachActivity(mainActivity: MainActivity) {
        activity = mainActivity
        if (activity != null) {
            activity!!.setBpm(currentBpm.get())
        }
    }

    /**
     * bInitialised makes repeat calls no-ops. The order matters. The activity must be set before
     * initSoundPairs, which reads resources through it. The player must exist before
     * setSelectedSound calls bplayer.updateSounds. setSong comes last because its setters also
     * call the player. The volume is then forced to 100, which is sent to the player as 1.0f.
     */
    fun doInit(mainActivity: MainActivity) {
        if (bInitialised) return
        activity = mainActivity

        initSoundPairs()

        bplayer = BeatPlayer3(this, currentBpm.get())

        val prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
        val soundGroup = prefs.getInt(MainActivity.KEY_SOUND_GROUP, 0)
        setSelectedSound(SoundType.values()[soundGroup])

        setSong(ObjSongFactory.currentSong)

        volume = 100
        bplayer.setVolume(volume / 100.0f)

        bInitialised = true
    }

    /**
     * Copies each raw resource into memory one byte at a time. If no activity is attached, no
     * sound is loaded.
     */
    private fun initSoundPairs() {
        for (sound in sound_ids) {
            val stream = ByteArrayOutputStream()
            var inputStream: InputStream? = null
            if (activity != null && activity!!.resources != null) {
                inputStream = activity!!.resources.openRawResource(sound)
            }
            if (inputStream != null) {
                try {
                    var read = inputStream.read()
                    while (read != -1) {
                        stream.write(read)
                        read = inputStream.read()
                    }
                    sounds.add(stream.toByteArray())
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * The step is added before clamping, so with MAX_BPM 300, a bpm of 298 and a step of +5,
     * addAndGet gives 303, the clamp gives 300 and 300 is stored. The changed check compares
     * against the value read before the addition.
     */
    fun increaseBpm(toIncrease: Int) {
        val existingBpm = currentBpm.get()
        val newBpm = Math.max(Math.min(Consts.MAX_BPM, currentBpm.addAndGet(toIncrease)), Consts.MIN_BPM)
        if (newBpm != existingBpm) setChanged()
        currentBpm.set(newBpm)
        if (activity != null) {
            activity!!.setBpm(currentBpm.get())
        }
        bplayer.setBpm(currentBpm.get())
    }

    /**
     * Clamps an absolute tempo and also stores it in objSong, so it needs a song to be loaded.
     */
    fun suggestBpm(suggestedBpm: Int) {
        val existingBpm = currentBpm.get()
        val newBpm = Math.max(Math.min(Consts.MAX_BPM, suggestedBpm), Consts.MIN_BPM)
        if (newBpm != existingBpm) setChanged()
        currentBpm.set(newBpm)

        // Update in objSong
        objSong!!.bpm = currentBpm.get()

        if (activity != null) {
            activity!!.setBpm(currentBpm.get())
        }
        bplayer.setBpm(currentBpm.get())
    }

    fun setMuted(muted: Boolean) {
        bplayer.setMuted(muted)
    }

    fun setTrainerFinished() {
        setPlaying(false)
    }

    /**
     * The user's minute timer takes priority. Otherwise, a trainer that controls the timer gets a
     * countdown of getTimerDuration seconds, refilled only when the countdown is used up. For
     * example, a duration of 90 gives 90000 ms. Stopping cancels the timer but keeps
     * currentCountdown, so the next start carries on from the time left.
     */
    fun setPlaying(newPlaying: Boolean) {
        playing.set(newPlaying)
        if (playing.get()) {
            bplayer.start()
            if (activity != null) {
                activity!!.setPlaying(true)
            }
            if (bTimer) {
                startTimer()
            } else if (currentTrainer.controlsTimer()) {
                if (currentCountdown <= 0) {
                    currentCountdown = currentTrainer.getTimerDuration().toLong() * 1000
                    updateTimerButton()
                }
                startTimer()
            }
        } else {
            bplayer.stop()
            if (activity != null) {
                activity!!.setPlaying(false)
            }
            killTimer()
        }
    }


    /**
     * An empty filename is shown as DEFAULT_SONG_NAME.
     */
    val songName: String
        get() = if (filename == "") {
            this.DEFAULT_SONG_NAME
        } else filename

    /**
     * Serialises the live values, not objSong. The trainer's settings are nested under the
     * "trainer" key.
     */
    val JSON: JSONObject
        get() {
            val json = JSONObject()
            json.put("id", id)
            json.put("name", filename)
            json.put("bpm", currentBpm.get())
            json.put("beats", accent)
            json.put("divisions", divisions)
            json.put("bTimer", bTimer)
            json.put("timerMinutes", timerMinutes)
            json.put("dtCreated", dtCreated)
            json.put("bChanged", bChanged)
            // Trainer stuff
            json.put("trainer", currentTrainer.getSettings().getJSON())
            return json
        }

    fun getBPM(): Int {
        return currentBpm.get()
    }

    /**
     * Minutes are turned into milliseconds, so 5 minutes gives 300000. Each call restarts the
     * countdown from the full duration.
     */
    fun setTimer(bEnabled: Boolean, duration: Int) {
        bTimer = bEnabled
        timerMinutes = duration.toLong()
        currentCountdown = timerMinutes * 60 * 1000
        updateTimerButton()
        setChanged()
    }

    fun updateTimerButton() {
        if (activity != null) {
            activity!!.updateTimerButton()
        }
    }

    fun showTimerDone() {
        if (activity != null) {
            activity!!.showTimerDone()
        }
    }

    /**
     * Any running timer is cancelled first, so only one CountDownTimer exists at a time. An empty
     * countdown is refilled from timerMinutes, and the timer ticks once per second.
     */
    fun startTimer() {
        killTimer()

        if (currentCountdown <= 0) {
            currentCountdown = timerMinutes * 60 * 1000
            updateTimerButton()
        }

        timer = object : CountDownTimer(currentCountdown, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                currentCountdown = millisUntilFinished
                updateTimerButton()
            }

            // Only the user's minute timer shows the done message and stops playback here. When a
            // trainer drives the timer, playback is not stopped in this handler.
            override fun onFinish() {
                currentCountdown = 0
                updateTimerButton()
                if (bTimer) {
                    showTimerDone()
                    setPlaying(false)
                }
                killTimer()
            }
        }.start()
    }

    /**
     * The timer button is refreshed even when no timer was running.
     */
    private fun killTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        updateTimerButton()
    }

    /**
     * Takes the triple at ordinal × 3. For example, ordinal 2 reads sounds[6], sounds[7] and
     * sounds[8].
     */
    override fun setSelectedSound(selectedSound: SoundType) {
        currentSelectedSound = selectedSound

        val primary = sounds[currentSelectedSound.ordinal * 3]
        val secondary = sounds[currentSelectedSound.ordinal * 3 + 1]
        val division = sounds[currentSelectedSound.ordinal * 3 + 2]

        bplayer.updateSounds(primary, secondary, division)
    }

    fun setAccent(accent: Int) {
        this.accent = accent
        setChanged()
        objSong!!.beats = accent
        bplayer.setAccent(accent)
        if (activity != null) {
            activity!!.setAccent(accent)
        }
    }

    fun setDivisions(divisions: Int) {
        this.divisions = divisions
        setChanged()
        objSong!!.divisions = divisions
        bplayer.setDivisions(divisions)
        if (activity != null) {
            activity!!.setDivisions(divisions)
        }
    }

    override fun volumesUpdated(beatVolume: Float, accentVolume: Float) {
        bplayer.volumesUpdated(beatVolume, accentVolume)
    }

    /**
     * A trainer that controls the timer gets currentCountdown = -1, so the next setPlaying loads
     * its duration. Any other trainer goes through setTimer, which rebuilds the countdown from the
     * stored minutes. BPM controls are disabled while the trainer owns the tempo. The method
     * always returns true.
     */
    override fun setSelectedTrainer(thisTrainer: TrainerBase): Boolean {
        currentTrainer = thisTrainer

        setChanged()

        if (currentTrainer.controlsTimer()) {
            // Reset the timer
            currentCountdown = -1
        } else {
            // Update the timer button using existing member vars
            setTimer(bTimer, timerMinutes.toInt())
        }

        if (activity != null) {
            activity!!.setBpmControlEnabled(!currentTrainer.controlsBPM())
        }

        if (activity != null) {
            activity!!.updateTrainerColor(currentTrainer.getTrainerType())
        }

        bplayer.setTrainer(currentTrainer)

        if (activity != null) {
            activity!!.setSelectedTrainer(currentTrainer)
        }

        return true
    }

    override fun getSelectedTrainerType(): TrainerType {
        return currentTrainer.getTrainerType()
    }

    override fun getCurrentTrainer(): TrainerBase {
        return currentTrainer
    }

    /**
     * Adds to the beats per bar and clamps the result between Consts.MIN_ACCENT and
     * Consts.MAX_ACCENT.
     */
    fun incAccent(i: Int) {
        setAccent(Math.max(Consts.MIN_ACCENT, Math.min(Consts.MAX_ACCENT, this.accent + i)))
    }

    /**
     * The volume is a percentage, sent to the player as volume / 100, so 50 becomes 0.5f. It is
     * sent only when the value changes.
     */
    fun setVolume(volume: Int) {
        if (this.volume != volume) {
            this.volume = volume
            bplayer.setVolume(volume / 100.0f)
        }
    }

    fun getMetronomeVolume(): Int {
        return volume
    }

    fun getTotalPlayed(): Int {
        return bplayer.totalPlayed
    }

    fun getPlayheadPostion(): Int {
        return bplayer.getPlayheadPosition()
    }

    /**
     * The beat progress reads 0 while stopped instead of asking the player.
     */
    fun getBeatPosition(): Float {
        if (isPlaying()) {
            return bplayer.getBeatPercent()
        }
        return 0f
    }

    fun getDivisionPosition(): Float {
        if (isPlaying()) {
            return bplayer.getDivisionPercent()
        }
        return 0f
    }

    fun isPlaying(): Boolean {
        return playing.get()
    }

    fun getCurrentBeatInBar(): Int {
        // Beat counter folded into the bar: beat 9 with 4 beats per bar gives 1.
        // An accent of 0 means no bars, so every beat reads as beat 0 of the bar.
        return if (accent == 0) 0 else getCurrentBeat() % accent
    }

    fun getCurrentBeat(): Int {
        return bplayer.beat
    }

    fun getCurrentDivision(): Int {
        return bplayer.division
    }

    /**
     * Returns the beats per bar (accent), not the beat counter. For the counter, use
     * getCurrentBeat.
     */
    fun getBeat(): Int {
        return accent
    }

    fun getDivision(): Int {
        return divisions
    }
}
