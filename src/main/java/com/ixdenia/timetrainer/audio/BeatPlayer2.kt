/*
 * Streams a metronome as 16-bit mono PCM at 44100 Hz into a streaming AudioTrack from one
 * scheduled writer thread. Every 50 ms writeToBuffer pushes one window of click or silence and
 * moves a byte position through the current tick, counting one division per span and asking the
 * trainer for the next beat at each beat boundary. Tempo changes made while playing wait in newBpm
 * until a beat boundary. The playhead queries compare the track's frame position with beat
 * positions recorded by the audio provider. init must create the track and provider before the
 * timer starts writing.
 */
package com.ixdenia.timetrainer.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.utils.Utils
import com.ixdenia.timetrainer.trainers_new.TrainerBase
import com.ixdenia.timetrainer.trainers_new.TrainerMetronome
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BeatPlayer2(private val parent: MetronomeController2, initialBpm: Int) {

    private val writer: ScheduledExecutorService
    private val playing = AtomicBoolean(false)
    /**
     * 44100 samples per second times 2 bytes per 16-bit sample gives 88200 bytes.
     */
    private val BYTES_PER_SECOND = 44100 * 2
    private val TIMES_PER_SECOND = 20
    /**
     * 88200 / 20 = 4410 bytes, or 2205 samples, which is 50 ms of audio per write.
     */
    private val WINDOW_LENGTH = BYTES_PER_SECOND / TIMES_PER_SECOND

    private lateinit var player: AudioTrack

    /**
     * Ticks per minute is bpm times divisions; for example, 120 bpm with 4 divisions gives 480.
     */
    private var tpm: Int = 0
    private var volume: Float = 0f
    private var beatVolume: Float = 0.5f
    private var accentVolume: Float = 1.0f
    private var trainer: TrainerBase? = null
    private var divisions = 1
    /**
     * Counts divisions since the last reset, so cnt / divisions is the beat index.
     */
    private var cnt: Int = 0
    private var played: Int = 0
    var totalPlayed: Int = 0
        private set
    private var muted: Boolean = false
    private var bpm: Int = 0
    private var newBpm: Int = 0
    /**
     * Keeps the division counter from advancing more than once per tick span.
     */
    private var stateUpdated: Boolean = false
    internal lateinit var audioProvider: AudioDataProvider2
    private var accent = 4
    internal lateinit var silentData: ByteArray

    @Volatile
    private var nextBeat: BeatType? = null
    var lastBeat = 0

    /**
     * calcTPM runs before initAudio so the provider is built with the current tpm, and getNextBeat
     * runs before startTimer so nextBeat is set before the first write.
     */
    init {
        writer = Executors.newSingleThreadScheduledExecutor()

        trainer = TrainerMetronome(initialBpm)
        newBpm = initialBpm
        bpm = initialBpm
        this.calcTPM()
        initAudio()
        silentData = ByteArray(WINDOW_LENGTH)
        getNextBeat()
        startTimer()
    }

    fun reset() {
        this.setPlayedZero()
        if (trainer != null) {
            trainer!!.reset()
        }
        audioProvider.resetProperly()
        getNextBeat()
        calcTPM()
        player.flush()
        player.setPlaybackHeadPosition(0)
    }

    fun calcTPM() {
        tpm = bpm * divisions
    }

    private fun startTimer() {
        writer.scheduleAtFixedRate({
            try {
                writeToBuffer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 0, (1000 / TIMES_PER_SECOND).toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * When stopped, silence is still written so the track keeps streaming, and totalBarPos still
     * advances by the bytes written.
     */
    protected fun writeToBuffer() {
        if (!playing.get()) {
            player.write(silentData, 0, silentData.size)
            audioProvider.totalBarPos += silentData.size
            return
        }

        // cnt counts divisions, so only a main beat whose beat index starts the bar is an accent.
        val isAccent = accent != 0 && cnt % divisions == 0 && cnt / divisions % accent == 0
        val type: Int

        // Type 1 is the accent sound on the first beat of a bar when accent > 1, type 0 is a plain
        // beat and type 2 is a sub-division tick. For example, with divisions 2 and accent 4, cnt
        // 8 gives beat 4 and type 1, while cnt 9 gives type 2.
        if (cnt % divisions == 0) {
            val sixteenth = cnt / divisions
            type = if (accent > 1 && sixteenth % accent == 0) 1 else 0
        } else {
            type = 2
        }

        val data = audioProvider.getData(WINDOW_LENGTH, type)
        Utils.scaleSamples(data, if (isAccent) accentVolume else beatVolume)

        // Any beat type other than SOUND writes a silent window in place of the fetched sound.
        if (nextBeat == BeatType.SOUND) {
            player.write(data, 0, data.size)
        } else { //silence
            player.write(silentData, 0, WINDOW_LENGTH)
        }
        var barLen = Utils.calculateBarLength(BYTES_PER_SECOND, tpm)
        // played wraps modulo barLen, so it holds the byte offset inside the current tick span.
        played = (played + WINDOW_LENGTH) % barLen
        totalPlayed += WINDOW_LENGTH
        // Once the span is more than 1000 bytes in, the count advances a single time. The flag
        // stays set until the window that reaches the span's end clears it below.
        if (played > 1000 && !stateUpdated) {
            stateUpdated = true
            cnt++

            if (cnt % divisions == 0) {
                getNextBeat()

                // A pending tempo takes effect only on a beat boundary, so the divisions of one
                // beat share one tempo.
                if (bpm != newBpm) {
                    bpm = newBpm

                    calcTPM()
                    audioProvider.bpm = tpm
                    trainer!!.bpm = bpm
                    // barLen is recomputed so the end-of-span check below uses the new tick
                    // length.
                    barLen = Utils.calculateBarLength(BYTES_PER_SECOND, tpm)
                }
            }
        }

        if (played + WINDOW_LENGTH >= barLen) {
            stateUpdated = false
        }
    }

    /**
     * A tempo from the trainer that differs from the current one is stored as pending and passed
     * to the parent. A STOP beat stops playback through the parent and rewinds the trainer.
     */
    private fun getNextBeat() {
        val beat = trainer!!.getBeat()
        if (beat.bpm != bpm) {
            newBpm = beat.bpm
            parent.suggestBpm(newBpm)
        }

        nextBeat = beat.beatType
        if (nextBeat == BeatType.STOP) {
            parent.setPlaying(false)
            trainer!!.reset()
        }
    }

    /**
     * While playing, the switch to the new tempo is left to writeToBuffer at the next beat. While
     * stopped, it is applied at once.
     */
    fun setBpm(newBpm: Int) {
        this.newBpm = newBpm
        calcTPM()
        trainer!!.bpm = newBpm
        if (!playing.get() && bpm != newBpm) {
            bpm = newBpm
            calcTPM()
            audioProvider.bpm = tpm
        }
    }

    fun setMuted(muted: Boolean) {
        // The stored volume is kept, so unmuting restores it.
        this.muted = muted
        setTrackVolume(if (muted) 0f else volume)
    }

    fun setVolume(newVolume: Float) {
        volume = newVolume
        if (!muted) {
            setTrackVolume(volume)
        }
    }

    private fun setTrackVolume(volume: Float) {
        player.setStereoVolume(volume, volume)
    }

    fun stop() {
        if (!muted) {
            setTrackVolume(0f)
        }
        playing.set(false)
        trainer!!.setPaused(true)
        played = 0
        this.setPlayedZero()
        player.stop()
    }

    fun setPlayedZero() {
        played = 0
        totalPlayed = 0
        lastBeat = 0
        cnt = 0
    }

    /**
     * flush drops queued audio, and rebase aligns the provider's positions with the current head
     * position before playback starts.
     */
    fun start() {
        audioProvider.reset()
        if (!muted) {
            setVolume(volume)
        }
        playing.set(true)
        player.flush()
        audioProvider.rebase(player.playbackHeadPosition)
        player.play()
        trainer!!.setPaused(false)
        stateUpdated = false
    }

    private fun initAudio() {
        val minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)
        player = AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM)
        audioProvider = AudioDataProvider2(BYTES_PER_SECOND, tpm)
    }

    fun updateSounds(beat: ByteArray, accent: ByteArray) {
        audioProvider.setSoundBuffers(beat, accent)
    }

    fun updateSounds(beat: ByteArray, accent: ByteArray, division: ByteArray) {
        audioProvider.setSoundBuffers(beat, accent, division)
    }

    /**
     * cnt restarts so the next beat counts as the start of a bar.
     */
    fun setAccent(accent: Int) {
        this.accent = accent
        trainer!!.accent = accent
        cnt = 0
    }

    fun setDivisions(divisions: Int) {
        this.divisions = divisions
        this.calcTPM()
        audioProvider.bpm = tpm
        cnt = 0
    }

    fun volumesUpdated(beatVolume: Float, accentVolume: Float) {
        this.beatVolume = beatVolume
        this.accentVolume = accentVolume
    }

    fun setTrainer(newTrainer: TrainerBase) {
        trainer = newTrainer
        trainer!!.reset()
        cnt = 0
        played = 0
        this.setPlayedZero()
        this.getNextBeat()
    }

    fun getPlayheadPosition(): Int {
        return player.playbackHeadPosition
    }

    fun getLastBeatPos(): Int {
        return audioProvider.lastBeatPos
    }

    /**
     * The playhead counts frames while provider positions are in bytes, hence the halving. The
     * result is the frames since the last full beat, plus lastFullBeatCount tick lengths, divided
     * by one beat length at bpm.
     */
    fun getBeatPercent(): Float {
        val barLen = Utils.calculateBarLength(BYTES_PER_SECOND, tpm)
        val bufferBarLen = Utils.calculateBarLength(BYTES_PER_SECOND, bpm)
        val bufZeroOffset = player.getPlaybackHeadPosition() - audioProvider.lastFullBeatPos / 2
        val totalOffset = bufZeroOffset + audioProvider.lastFullBeatCount * barLen / 2

        return totalOffset.toFloat() / (bufferBarLen / 2).toFloat()
    }


    fun getDivisionPercent(): Float {
        val barLen = Utils.calculateBarLength(BYTES_PER_SECOND, tpm)
        val playHead = player.getPlaybackHeadPosition()
        val bufZeroOffset = playHead - audioProvider.lastBeatPos / 2
        val totalOffset = bufZeroOffset + audioProvider.lastBeatCount * barLen / 2
        return totalOffset.toFloat() / (barLen / 2).toFloat()
    }

    fun getBeat(): Int {
        val playHead = player.getPlaybackHeadPosition()
        // If the playhead has not yet reached the last recorded beat, that beat has not been heard
        // yet, so the count steps back one.
        val lastFullBeatCount = if (playHead >= audioProvider.lastFullBeatPos / 2) {
            audioProvider.lastFullBeatCount
        } else {
            audioProvider.lastFullBeatCount - 1
        }
        // An accent of 0 means no bars, so every beat reads as beat 0 of the bar.
        return if (accent == 0) 0 else lastFullBeatCount / divisions % accent
    }

    fun getDivision(): Int {
        val playHead = player.getPlaybackHeadPosition()
        val lastBeatCount = if (playHead >= audioProvider.lastBeatPos / 2) {
            audioProvider.lastBeatCount
        } else {
            audioProvider.lastBeatCount - 1
        }
        // This works like getBeat but on division counts. For example, with divisions 3, a count
        // of 7 gives division 1.
        return lastBeatCount % divisions
    }


}
