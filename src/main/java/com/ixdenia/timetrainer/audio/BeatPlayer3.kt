/*
 * Streams a metronome click as 16-bit mono PCM at 44100 Hz into a streaming AudioTrack, one 50 ms
 * window per call from a single scheduled writer thread. Each window copies the current division's
 * clip and then silence until the division ends. updatePos advances the byte counters, marks
 * division and full-beat boundaries, asks the trainer for the next beat, applies a pending BPM and
 * picks the clip for the next division. Callers drive it through start, stop, reset and the
 * setters, and read beat progress by comparing the playhead in frames with byte offsets halved.
 * updateSounds must supply the clips before start.
 */
package com.ixdenia.timetrainer.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Log

import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.utils.Utils
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.trainers_new.TrainerMetronome

import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * parent receives BPM suggestions and the trainer-finished notice; _bpm seeds bpm, newBpm and the
 * default TrainerMetronome.
 */
class BeatPlayer3(private var parent: MetronomeController2, _bpm: Int) {


    @Volatile
    internal lateinit var beatData: ByteArray
    @Volatile
    internal lateinit var accentData: ByteArray
    @Volatile
    internal lateinit var divData: ByteArray

    /**
     * Clip for the current division; writeToBuffer plays it from divPos, then silence until the
     * division ends.
     */
    lateinit var soundData: ByteArray
    var soundLength = 0


    private var played = 0
    var totalPlayed = 0
        private set
    var divLength = 0              // The total length of a division in bytes
    var divPos = 0                 // Play position within the current division

    var totalBarPos = 0
    var totalDivPos = 0
    /**
     * Bytes left in the current division; caps each copy so none crosses a division boundary.
     */
    var remainingBytesInBar = 0
    var playerStartPos = 0
    var playerStopPos = 0
    var playbackHeadAdjustment = 0



    var isAccent = false
    var soundType = 0


    private var cnt = 0
    var totalDivCount = 0

    /**
     * Division and full-beat counts are not cleared by stop, so the next start continues the bar
     * count; only setPlayedZero clears them.
     */
    var divCount = 0
    var totalBeatCount = 0
    var lastBeatPosition = 0
    var beatCount = 0
    /**
     * Byte offset from the track start where the latest division began; halved to frames when
     * compared with the playhead.
     */
    var lastDivPosition = 0
    var lastDivCount = 0
    var lastBeatCount = 0
    /**
     * Count and byte offset of the latest full beat, read by getBeatPercent and the beat property.
     */
    var lastFullBeatCount = 0
    var lastFullBeatPos = 0
    var windowPlayhead = 0
    var lastBeat = 0
    var remainingBytesInWindow = 0

    var playedInWindow = 0
    var timestamp = AudioTimestamp()
    var lastTimestamp = AudioTimestamp()
    var timestampCount = 0
    /**
     * Number of writes to wait between timestamp reads; doubles up to timestampGateMax.
     */
    var timestampGate = 1
    var timestampGateMax = 50
    var bTimestampMoving = false


    // Constants
    private val BYTES_PER_SECOND = 44100 * 2
    private val TIMES_PER_SECOND = 20
    /**
     * Two bytes per mono 16-bit frame gives 88200 bytes a second, so a window is 88200 / 20 = 4410
     * bytes, 2205 frames or 50 ms, matching the 50 ms timer period.
     */
    private val WINDOW_LENGTH = BYTES_PER_SECOND / TIMES_PER_SECOND
    private var muted = false
    private var player: AudioTrack? = null


    private var accent = 4
    private var divisions = 1
    private var beatVolume = 0.5f
    private var accentVolume = 1.0f
    private var stateUpdated = false

    private var bpm = _bpm
    private var newBpm = _bpm
    private var tpm = 0
    var bPendingReset = false      // flag to ensure we dont reset while a beat is in progress


    /**
     * One thread, so writeToBuffer runs never overlap.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor()

    private val playing = AtomicBoolean(false)

    private var trainer : TrainerBase? = TrainerMetronome( _bpm )
    /**
     * Type of the beat now being written; set at each full beat.
     */
    @Volatile private var nextBeat: BeatType? = null



    /**
     * silentData is one window of zeros; silence holds a second of zeros, larger than any gap
     * copied from it, since a gap never exceeds one window.
     */
    internal lateinit var silentData: ByteArray
    @Volatile internal lateinit var silence: ByteArray
    internal lateinit var data: ByteArray

    /**
     * The track must exist and the buffers be allocated before startTimer, whose first run comes
     * at once.
     */
    init {
        calcTPM()
        initAudio()
        silentData = ByteArray(WINDOW_LENGTH)
        Arrays.fill(silentData, 0)
        silence = ByteArray(BYTES_PER_SECOND)
        Arrays.fill(silence, 0)
        data = ByteArray(WINDOW_LENGTH)
        getNextBeat()
        startTimer()
    }


    /**
     * setPlayedZero leaves divLength at 0, so initTrack follows to recompute it. Clearing
     * bPendingReset last lets writeToBuffer fill windows again.
     */
    fun reset() {
        setPlayedZero()
        initTrack()
        trainer?.reset()
        getNextBeat()
        calcTPM()

        player?.flush()
        player?.playbackHeadPosition = 0
        bPendingReset = false
    }


    fun calcTPM() {
        tpm = bpm * divisions
    }





    /**
     * The catch keeps one failing run from throwing out of the task, which would stop all later
     * runs of a fixed-rate schedule.
     */
    private fun startTimer() {
        writer.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                try {
                    writeToBuffer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 0, (1000 / TIMES_PER_SECOND).toLong(), TimeUnit.MILLISECONDS)
    }




    /**
     * Writes one window per call. In stream mode AudioTrack.write blocks while the minimum-size
     * buffer is full, so filling stays close to playback.
     */
    protected fun writeToBuffer() {
        Log.d("lslog", "WRITING")

        // if we're not playing just write 0's to the buffer
        if( !playing.get() ) {
            player!!.write(silentData, 0, silentData.size )
            return
        }

        // Count writes since the last timestamp read.
        timestampCount++
        if( timestampCount > timestampGate ) {
            // Moving only once a read succeeds and its frame differs from the last one; a failed
            // read leaves the zeroed timestamp unused.
            if (player!!.getTimestamp(timestamp) && timestamp.framePosition != lastTimestamp.framePosition) bTimestampMoving = true
            // Copied field by field because getTimestamp refills timestamp in place.
            lastTimestamp.framePosition = timestamp.framePosition
            lastTimestamp.nanoTime = timestamp.nanoTime
            timestampCount = 0
            // Gate goes 1, 2, 4 … 32, 64 and stops there, so reads come after 2, 3, 5 … 65 writes,
            // finally about every 3.25 s.
            if( timestampGate < timestampGateMax ) timestampGate *= 2
            Log.d("lslog", "Got timestamp " + (timestamp.framePosition + (((System.nanoTime() - timestamp.nanoTime) * BYTES_PER_SECOND) / 1E9)).toString() )
        }




        // Cleared so a window cut short by bPendingReset leaves zeros behind.
        Arrays.fill(data, 0)
        // Recomputed each window so BPM and division changes take effect, and so a divLength
        // zeroed by setPlayedZero is restored.
        divLength = Utils.calculateBarLength(BYTES_PER_SECOND, bpm * divisions)
        // A divisions change while playing resizes the current division, so what is left of it
        // follows; a division already past its new end ends at once.
        divPos = Math.min(divPos, divLength)
        remainingBytesInBar = divLength - divPos
        windowPlayhead = 0

        // Play what we can from this window
        // If we get to the end we will loop

        playedInWindow = 0

        remainingBytesInWindow = WINDOW_LENGTH
        // A STOP beat sets bPendingReset inside updatePos, ending the fill mid-window.
        while (windowPlayhead < WINDOW_LENGTH && !bPendingReset) {

            if (divPos < soundLength) {
                // Example: divPos 0, soundLength 3000, 4410 window bytes and 44100 division bytes
                // copy 3000 clip bytes, then the other branch adds 1410 bytes of silence.
                val min = Math.min(soundLength - divPos, Math.min(remainingBytesInWindow, remainingBytesInBar))
                System.arraycopy(soundData, divPos, data, windowPlayhead, min)
                updatePos(min)
            } else {
                val silent = Math.min(remainingBytesInWindow, remainingBytesInBar)
                System.arraycopy(silence, 0, data, windowPlayhead, silent)
                updatePos(silent)
            }

        }
        // Apply the beat or accent volume
        Utils.scaleSamples(data, if (isAccent) accentVolume else beatVolume)

        // Only a SOUND beat sends the filled window; other types send the same number of zero
        // bytes, so the stream keeps its length. The volume is chosen from isAccent as left after
        // the loop.
        if( nextBeat == BeatType.SOUND )
            player!!.write(data, 0, data.size)
        else
            player!!.write(silentData, 0, WINDOW_LENGTH )

    }


    /**
     * Advances every position by the copied bytes and handles a division boundary when divPos
     * reaches divLength.
     */
    fun updatePos( bytesToCopy : Int ) {
        divPos += bytesToCopy
        totalDivPos += bytesToCopy
        windowPlayhead += bytesToCopy
        remainingBytesInWindow -= bytesToCopy
        remainingBytesInBar -= bytesToCopy

        if( divPos >= divLength )
        {
            //Make sure we didnt go over. If we did add them back
            if( divPos > divLength) Log.d("lslog", "WE HAVE OVERRIUNG THE DIV ENDING HERE " + divPos + " " + divLength + " " + ( divPos - divLength ) )
            // Keeping any excess carries it into the next division.
            divPos -= divLength
            divCount++
            lastDivPosition = totalDivPos - divPos
            lastDivCount = divCount
            remainingBytesInBar = divLength

            // With divisions 3, divCount 3, 6, 9 mark full beats; 4 and 5 are division clicks.
            if (lastDivCount % divisions == 0) {
                beatCount++
                lastBeatPosition = lastDivPosition
                lastFullBeatCount = beatCount
                lastFullBeatPos = lastBeatPosition

                // getNextBeat runs before the BPM check, so a BPM returned with this beat applies
                // from this same boundary.
                getNextBeat()

                // If the user changed the Bpm from the ui we will need to update our length to match
                if( bpm != newBpm ) {
                    Log.d("lslog", "Updating to new BPM " + newBpm + " because we are at " + bpm )
                    bpm = newBpm
                    trainer!!.bpm = bpm
                    divLength = Utils.calculateBarLength(BYTES_PER_SECOND, bpm * divisions)
                    remainingBytesInBar = divLength
                }
            }

            // Uses the just-incremented counts, so it picks the clip for the division now
            // starting.
            getSoundsForDiv()
        }

    }






    // Determines which sound to play
    // Based on the div count and acent number
    // Sound types: 0 = beat, 1 = accent, 2 = division
    fun getSoundsForDiv() {

        // An accent of 0 is treated as no accent, which also avoids a modulo by zero. Otherwise
        // only the bar's first beat, not its division clicks, takes the accent volume.
        isAccent = if (accent == 0) false else divCount % divisions == 0 && beatCount % accent == 0
        soundType = 0

        // Example with accent 4: beatCount 4 takes beatData and beatCount 5 accentData; accent 0
        // or 1 gives accentData on every beat, and off-beat divisions take divData.
        if( divCount % divisions == 0 ) {
            if( accent <= 1 ) {
                soundType = 1
            } else {
                if( beatCount % accent == 0 ) {
                    soundType = 0
                 } else {
                    soundType = 1
                }
            }
        } else {
            soundType = 2
        }


        Log.d("lslog", "BeatCount " + beatCount + " divCount " + divCount + "(" + divisions +") SOUND TYPE = " + soundType  )

        when(soundType) {
            0 -> soundData = beatData
            1 -> soundData = accentData
            2 -> soundData = divData
            else -> soundData = beatData
        }
        soundLength = soundData.size

    }




    // Get the next beat from the trainer
    private fun getNextBeat() {
        // The trainer must be set; its beat carries both a type and a BPM.
        val beat = trainer!!.getBeat()
        if( beat.bpm != bpm )
        {
            // update ui
            newBpm = beat.bpm
            // Stored in newBpm rather than bpm, so the change waits for the next full-beat
            // boundary in updatePos.
            parent.suggestBpm(newBpm)
        }

        nextBeat = beat.beatType
        if( nextBeat == BeatType.STOP ) {
            Log.d("lslog", "setting RESETTING ***********************")
            // Halts the fill loop; the next start resets the counters and trainer.
            bPendingReset = true
            parent.setTrainerFinished()
        }
    }




    /**
     * While playing, only newBpm and the trainer change; updatePos moves bpm at the next full
     * beat, keeping the current beat at its length.
     */
    fun setBpm(newBpm: Int) {
        this.newBpm = newBpm
        calcTPM()
        trainer!!.bpm = newBpm

        // Only update immediately if we are not playing
        if( !playing.get() ) {
            if (bpm != newBpm) {
                bpm = newBpm
                calcTPM()
            }
        }

    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        setTrackVolume( if (muted) 0f else volume )
    }



    /**
     * Starts at 0, and start applies it, so nothing is heard until setVolume sets a level.
     */
    private var volume = 0f
    fun setVolume(newVolume: Float) {
        volume = newVolume
        if (!muted)
            setTrackVolume(volume)
    }

    private fun setTrackVolume(volume: Float) {
        player!!.setStereoVolume(volume, volume)
    }


    /**
     * Counts are kept so start resumes the bar; only position state is restarted.
     */
    fun stop() {
        if (!muted) setTrackVolume(0f)

        Log.d("lslog", "======STOP ================= Set not playing to false here " + player!!.playbackHeadPosition)
        playing.set(false)
        trainer!!.setPaused(true)
        played = 0


        playerStopPos = player!!.playbackHeadPosition;

        player!!.pause()
        // Flushing after pause drops queued windows so the next start plays only fresh writes.
        player!!.flush()
    }



    /**
     * Restarts byte positions without touching division or beat counts, and sets divLength for the
     * current BPM and divisions.
     */
    fun initTrack() {
        divPos = 0
        divLength = 0
        totalDivPos = 0
        lastDivPosition = 0
        totalBarPos = 0
        lastBeatPosition = 0
        lastFullBeatPos = 0

        windowPlayhead = 0
        remainingBytesInWindow = 0
        remainingBytesInBar = 0
        playedInWindow = 0

        lastDivPosition = 0
        divLength = Utils.calculateBarLength(BYTES_PER_SECOND, bpm * divisions)
        remainingBytesInBar = divLength
    }


    /**
     * Zeroes every counter, divLength included, and restarts timestamp gating.
     */
    fun setPlayedZero() {
        played = 0
        totalPlayed = 0
        lastBeat = 0
        cnt = 0

        divPos = 0
        divLength = 0
        divCount = 0
        totalDivCount = 0
        totalDivPos = 0
        lastDivPosition = 0
        lastDivCount = 0
        beatCount = 0
        totalBeatCount = 0
        totalBarPos = 0
        lastBeatPosition = 0
        lastBeatCount = 0
        lastFullBeatCount = 0
        lastFullBeatPos = 0

        windowPlayhead = 0
        remainingBytesInWindow = 0
        remainingBytesInBar = 0
        playedInWindow = 0

        soundType = 0
        soundLength = 0
        isAccent = false

        timestamp = AudioTimestamp()
        lastTimestamp = AudioTimestamp()
        timestampCount = 0
        timestampGate = 1
        timestampGateMax = 50
        bTimestampMoving = false

    }


    fun start() {
        if( bPendingReset ) {
            Log.d("lslog", "RESETTING ***********************")
            reset()
        }
        // Needs the clips from updateSounds; picks the clip for the division about to start from
        // the carried-over counts.
        getSoundsForDiv()
        if (!muted) setVolume(volume)

        playing.set(true)

        Log.d("lslog", "Player pos is " + player!!.playbackHeadPosition)


        player!!.flush()
        // With the head at 0 and initTrack zeroing totalDivPos, frame n of the playhead matches
        // byte 2n of the written stream.
        player!!.playbackHeadPosition = 0
        Log.d("lslog", "Player pos is " + player!!.playbackHeadPosition)


        playerStartPos = player!!.playbackHeadPosition;
        playbackHeadAdjustment += playerStopPos
        playbackHeadAdjustment = 0;
        initTrack()
        Log.d("lslog", "Updating adjustment " + playerStopPos + "  " + playerStartPos + " adjustment is " + playbackHeadAdjustment )

        // Fresh timestamps so a read from before the pause is never extrapolated.
        timestamp = AudioTimestamp()
        lastTimestamp = AudioTimestamp()
        timestampCount = 0
        timestampGate = 1
        bTimestampMoving = false

        player!!.play()
        trainer!!.setPaused(false)
        stateUpdated = false
    }



    // Initialise the audio track
    private fun initAudio() {
        // The track gets only the minimum buffer, which keeps writes blocking close to playback.
        val minBufferSize = AudioTrack.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        player = AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM)

    }


    /**
     * New clips are used from the next division, when getSoundsForDiv runs.
     */
    fun updateSounds(beat: ByteArray, accent: ByteArray, division: ByteArray) {
        beatData = beat
        accentData = accent
        divData = division
    }



    /**
     * The trainer gets the same accent so its beats follow the bar length.
     */
    fun setAccent(accent: Int) {

        this.accent = accent
        trainer!!.accent = accent
        cnt = 0
    }

    fun setDivisions(divisions: Int) {
        this.divisions = divisions
        calcTPM()
        cnt = 0
    }

    /**
     * Read on each window by the sample scaling in writeToBuffer.
     */
    fun volumesUpdated(beatVolume: Float, accentVolume: Float) {
        this.beatVolume = beatVolume
        this.accentVolume = accentVolume
    }

    /**
     * Clears all counts, fetches the new trainer's first beat and may suggest its BPM to parent.
     */
    fun setTrainer(newTrainer: TrainerBase) {
        trainer = newTrainer;
        trainer!!.accent = accent
        trainer!!.reset();

        cnt = 0
        played = 0
        initTrack()
        divCount = 0
        beatCount = 0
        totalBeatCount = 0
        totalDivCount = 0
        lastDivCount = 0
        lastBeatCount = 0
        lastFullBeatCount = 0
        setPlayedZero();
        getNextBeat()
    }



    // Return the playhead position
    // Best to used the timestamp if supported by device
    fun getPlayheadPosition(): Int {

        // Returns frames. Example: 10 ms after a timestamp, 10e6 * 88200 / 1e9 / 2 = 441 frames
        // are added to its framePosition.
        val positionOrig = player!!.playbackHeadPosition

        var position = timestamp.framePosition.toDouble()
        position += ((System.nanoTime() - timestamp.nanoTime) * BYTES_PER_SECOND) / 1e9 / 2

        if( bTimestampMoving ) {
            return position.toInt()
        } else {
            return positionOrig
        }
    }



    fun getLastBeatPos(): Int {
        return lastBeatPosition
    }



    /**
     * Example: a beat of 44100 bytes gives den 22050 frames; a playhead 11025 frames before the
     * latest written beat gives -0.5, mapped to 0.5 of the previous beat, since writes run ahead
     * of playback.
     */
    fun getBeatPercent(): Float {
        val beatWidth = Utils.calculateBarLength(BYTES_PER_SECOND, bpm)

        val barPosition = getPlayheadPosition()
        val beatStart = lastFullBeatPos / 2

        val num = barPosition - beatStart
        val den = beatWidth / 2

        var result = num.toFloat() / den
        if (result < 0 ) result = 1 + result
        return result
    }



    // @TODO this needs more thought the calc is not be correct
    fun getDivisionPercent(): Float {
        // Adds lastDivCount whole divisions in frames to the playhead's distance from the latest
        // division start, and divides by one division in frames.
        val divWidth = Utils.calculateBarLength(BYTES_PER_SECOND, bpm * divisions)

        val currentTPS = getPlayheadPosition()
        val beatStart = lastDivPosition / 2

        val num = currentTPS - beatStart + lastDivCount * divWidth / 2
        val den = divWidth / 2
        return num.toFloat() / den
    }




    // @TODO this needs more thought
    val beat: Int
        get() {
            // A written beat the playhead has not reached yet counts as the previous beat.
            val currentBeat: Int
            if(getPlayheadPosition() >= lastFullBeatPos / 2) {
                currentBeat = lastFullBeatCount
            } else {
                currentBeat = lastFullBeatCount - 1
            }
            Log.d("lslog", "Calc beat as " + currentBeat);
            return currentBeat
        }


    // TODO Division should take into account accent as well so that its accurate
    val division: Int
        get() = if (getPlayheadPosition() >= lastDivPosition / 2) lastDivCount % divisions else (lastDivCount - 1) % divisions

}
