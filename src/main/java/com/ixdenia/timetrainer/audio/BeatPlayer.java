/*
 * Plays a metronome by streaming 16-bit mono PCM to an AudioTrack. A single-thread timer calls
 * writeToBuffer every 100 ms; each call takes a 100 ms chunk from AudioDataProvider, scales it by
 * the beat or accent volume and writes it, or writes silence. Once per beat the trainer decides
 * whether the beat sounds and may change tempo, and any pending tempo is applied then. Sound
 * buffers need to be set through updateSounds before start.
 */
package com.ixdenia.timetrainer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixdenia.timetrainer.app.Consts;
import com.ixdenia.timetrainer.app.MetronomeController;
import com.ixdenia.timetrainer.app.enums.BeatType;
import com.ixdenia.timetrainer.app.utils.Utils;
import com.ixdenia.timetrainer.trainers.BeatInfo;
import com.ixdenia.timetrainer.trainers.ITrainer;
import com.ixdenia.timetrainer.trainers.MetronomeTrainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// TODO actually all the code can be just written to audiotrack by a single thread running at rate
public class BeatPlayer {
    private final MetronomeController parent;
    private int bpm;
    private int newBpm;
    private boolean muted;
    private float volume;
    private AudioTrack player;
    /**
     * Set once the current beat's update has run and cleared on the last chunk of the bar, so each
     * beat updates once.
     */
    private boolean stateUpdated = false;
    /**
     * Beats counted since a reset; with accent 4, counts 0, 4 and 8 select the accent sound.
     */
    private int cnt = 0;
    private int accent = Consts.DEFAULT_ACCENT;
    private float beatVolume = 0.5f, accentVolume = 1f;
    /**
     * Bytes of the current beat written so far, modulo the bar length, counted apart from the
     * provider's own position.
     */
    private int played = 0;

    /**
     * 16-bit mono at 44100 Hz is 2 bytes per sample, so 88200 bytes per second.
     */
    private final static int BYTES_PER_SECOND = 2 * 44100;
    private final int TIMES_PER_SECOND = 10;
    /**
     * 8820 bytes, or 100 ms of audio, matching the 100 ms timer period.
     */
    private final int WINDOW_LENGTH = BYTES_PER_SECOND / TIMES_PER_SECOND;

    AudioDataProvider audioProvider;

    /**
     * Set on the timer thread and null until the first beat update; null, SILENT and STOP all
     * write silence.
     */
    private volatile BeatType nextBeat;
    private ITrainer trainer;

    private ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();

    private AtomicBoolean playing = new AtomicBoolean(false);

    public BeatPlayer(MetronomeController mainActivity, int bpm) {
        trainer = new MetronomeTrainer(bpm);
        this.parent = mainActivity;
        newBpm = bpm;
        this.bpm = newBpm;
        initAudio();

        // The track and silentData have to exist before startTimer, since the first run uses both.
        silentData = new byte[WINDOW_LENGTH];

        startTimer();
    }

    private void startTimer() {
        writer.scheduleAtFixedRate
                (new Runnable() {
                     @Override
                     public void run() {
                         // Catching here stops a failing run from cancelling the fixed-rate
                         // schedule; a missing sound buffer ends up here.
                         try {
                             writeToBuffer();
                         }
                         catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                 },
                        0, 100L, TimeUnit.MILLISECONDS);
    }

    final byte[] silentData;

    /**
     * Writes the next audio chunk to the track; called by the timer.
     */
    protected void writeToBuffer() {
        // NOTE won't update with slider)
        if (!playing.get()) {
            // While stopped, the timer keeps feeding zeros to the track.
            player.write(silentData, 0, silentData.length);
            return;
        }

        // TODO state not updated if bpm changes in onDataRequest in the very end
        // get data from AudioProvider according to activity's tempo - abstracted
        final boolean accentThisBeat = accent != 0 && cnt % accent == 0;
        // An accent of 0 turns accents off and avoids a modulo by zero; cnt is read before this
        // call's increment, so count 0 is accented.
        byte[] data = audioProvider.getData(WINDOW_LENGTH, accentThisBeat);
        // decide on state updating / setting beat out

        int barLen = Utils.calculateBarLength(BYTES_PER_SECOND, bpm);
        // At 60 BPM the bar is 88200 bytes: played steps 8820, 17640 up to 79380, then wraps to 0.
        played = (played + WINDOW_LENGTH) % barLen;

        // The 1000-byte threshold skips the wrapped chunk at 0, so at 60 BPM the update runs at
        // 8820.
        if (played > 1000 && !stateUpdated) {
            stateUpdated = true;
            cnt++;
            getNextBeat();

            // A pending tempo from setBpm or the trainer is applied here, at a beat boundary, and
            // barLen is recomputed.
            if (bpm != newBpm) {
                bpm = newBpm;
                audioProvider.setBpm(bpm);
                trainer.setBpm(bpm);
                barLen = Utils.calculateBarLength(BYTES_PER_SECOND, bpm);
            }
        }

        int nextPlayed = played + WINDOW_LENGTH;
        if (played + 2 * WINDOW_LENGTH >= barLen) {
            nextPlayed += WINDOW_LENGTH;
        }

        // At 60 BPM, 79380 plus 8820 reaches 88200, which re-arms the update for the next beat.
        if (played + WINDOW_LENGTH >= barLen) {
            stateUpdated = false;
        }

        // NOTE for some reason some data is left won't grab whole buffer until we reset(full 0)
        // todo adjust volumes lock
        Utils.scaleSamples(data, accentThisBeat ? accentVolume : beatVolume);

        if (nextBeat == BeatType.SOUND) {
            player.write(data, 0, data.length);
        }
        else {
            player.write(silentData, 0, WINDOW_LENGTH);
        }
    }

    /**
     * Temporary, some scheme later
     */
    private void getNextBeat() {
        BeatInfo beatInfo = trainer.getBeat();
        // A differing trainer tempo is only queued; writeToBuffer applies it right after this
        // returns.
        if (beatInfo.getBpm() != bpm) {
            newBpm = beatInfo.getBpm();
        }
        nextBeat = beatInfo.getBeatType();
        // STOP writes silence like SILENT and also resets the trainer.
        if (nextBeat == BeatType.STOP) {
            trainer.reset();
        }
    }

    /**
     * The player's tempo changes at the next beat; the trainer gets it at once.
     */
    public void setBpm(int value) {
        newBpm = value;
        trainer.setBpm(newBpm); // doesn't hurt?
    }

    /**
     * Muting zeroes the track but keeps volume, so unmuting restores it.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            setTrackVolume(0f);
        }
        else {
            setTrackVolume(volume);
        }
    }

    public void setVolume(float value) {
        volume = value;
        if (!muted) {
            setTrackVolume(volume);
        }
    }

    private void setTrackVolume(float volume) {
        player.setStereoVolume(volume, volume);
    }

    /**
     * played resets so the next start begins a fresh beat.
     */
    public void stop() {
        if (!muted) {
            setTrackVolume(0);
        }
        playing.set(false);
        trainer.setPaused(true);
        played = 0;
    }

    public void start() {
        audioProvider.reset();
        if (!muted) {
            setVolume(volume);
        }
        playing.set(true);
        // Drops audio queued before the restart.
        player.flush();
        player.play();
        trainer.setPaused(false);

        // Cleared so the first chunk after start runs the beat update.
        stateUpdated = false;
    }

    private void initAudio() {
        int sampleRate = 44100;
        int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int frequency = 44100;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, encoding);

        player = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat
                .CHANNEL_OUT_MONO,
                encoding, minBufferSize, AudioTrack.MODE_STREAM);

        audioProvider = new AudioDataProvider(BYTES_PER_SECOND, bpm);
    }

    public void updateSounds(byte[] beatData, byte[] accentData) {
        audioProvider.setSoundBuffers(beatData, accentData);
    }

    public void setAccent(int newAccent) {
        accent = newAccent;
        trainer.setAccent(newAccent);
    }

    public void volumesUpdated(float beatVolume, float accentVolume) {
        this.beatVolume = beatVolume;
        this.accentVolume = accentVolume;
    }

    /**
     * cnt and played reset with the trainer, so the next beat counts as 0 and is accented unless
     * accent is 0.
     */
    public void setTrainer(ITrainer trainer) {
        this.trainer = trainer;
        this.trainer.reset();
        cnt = 0;
        played = 0;
    }

}
