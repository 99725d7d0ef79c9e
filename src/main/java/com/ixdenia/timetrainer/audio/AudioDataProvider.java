package com.ixdenia.timetrainer.audio;

import com.ixdenia.timetrainer.app.utils.Utils;

import java.util.Arrays;

/**
 * Produces fixed-size chunks of a repeating beat: the sound at the start of each beat, then zeros.
 * barPos is the byte offset inside the current beat.
 */
public class AudioDataProvider
{
  private final int BYTES_PER_SECOND;

  volatile int bpm;

  volatile int barPos = 0;
  volatile byte[] silence;
  // volatile perhaps unnecessary
  volatile byte[] beatData, accentData;
  byte[] data, silentData;

  public AudioDataProvider(int BPS, int bpm) {
    this.BYTES_PER_SECOND = BPS;
    this.bpm = bpm;
    // This holds one second of zeros. Every zero gap is copied from it, so a single gap must not
    // exceed BYTES_PER_SECOND.
    silence = new byte[BYTES_PER_SECOND];
    Arrays.fill(silence, (byte) 0);
  }

  public void setSoundBuffers(byte[] beat, byte[] accent) {
    beatData = beat;
    accentData = accent;
  }

  /**
   * Fills the next chunk of audio for the current position in the bar.
   */
  public byte[] getData(final int AUDIO_CHUNK_SIZE, boolean accent) {
    // we could provide the buffer because that could be a bit faster than copying really
    if (data == null || data.length != AUDIO_CHUNK_SIZE) {
      // The same array is returned on every call, so the caller must use it before asking again.
      data = new byte[AUDIO_CHUNK_SIZE];
    }
    Arrays.fill(data, (byte) 0);
    final int barSize = Utils.calculateBarLength(BYTES_PER_SECOND, bpm);
    // setSoundBuffers must run before the first call, or beat.length fails on null.
    final byte[] beat = accent ? accentData : beatData;
    final int sound = beat.length;
    /**
     * Case 1. Chunk fits before the end of the bar
     */
    if (barPos + AUDIO_CHUNK_SIZE <= barSize) {
      if (sound > barPos) {
        // This local counts the sound bytes left after barPos and hides the field, so the zero
        // buffer is reached as this.silence below.
        final int silence = sound - barPos;
        // rest must not be negative, so the sound left after barPos may be at most one chunk long.
        final int rest = AUDIO_CHUNK_SIZE - silence;

        System.arraycopy(beat, barPos, data, 0, silence); // from barPos to end
        System.arraycopy(this.silence, 0, data, silence, rest); // from start to fill the rest
      }
      else {
        System.arraycopy(silence, 0, data, 0, AUDIO_CHUNK_SIZE);
      }
      barPos += AUDIO_CHUNK_SIZE;
      // Case 1 never passes barSize, so landing exactly on it wraps to the next beat.
      if (barPos == barSize) barPos = 0;
      return data;
    }
    else {
      /**
       * Case 2. Chunk crosses the end of the bar
       */
      if (sound > barPos) {
        // fit the data from sound start to the end
        int partLen = barSize - barPos - (sound - barPos);
        // partLen reduces to barSize - sound, which is the zeros from the sound's end up to the
        // beat's end.
        System.arraycopy(beat, barPos, data, 0, sound - barPos);
        System.arraycopy(silence, 0, data, sound - barPos, partLen);

        // how big is the gap before the end
        final int zeroLen = barSize - barPos;
        // how much is left before start
        final int restLen = AUDIO_CHUNK_SIZE - zeroLen;
        // fit as much as possible before the start
        if (restLen <= sound) {
          // The first restLen bytes of the next beat's sound are written, so barPos becomes
          // restLen.
          System.arraycopy(beat, 0, data, zeroLen, restLen); // fill at zero offset to end
          barPos = restLen;
          return data;
        }
        else {
          final int left = restLen - sound;
          System.arraycopy(beat, 0, data, zeroLen, sound);
          // fit the rest of the data with zeros
          System.arraycopy(silence, 0, data, zeroLen + sound, left);
          // The whole sound and the zeros after it are already in the new beat.
          barPos = sound + left;
          return data;
        }
      }
      else {
        // fill left space at the end with zeroes
        int partLen = barSize - barPos;
        System.arraycopy(silence, 0, data, 0, partLen);
        // if there's some data left - fit into bpm offset
        int rest = AUDIO_CHUNK_SIZE - partLen;
        if (rest <= sound) {
          System.arraycopy(beat, 0, data, partLen, rest);
          barPos = rest;
        }
        else {
          System.arraycopy(beat, 0, data, partLen, sound); // fill with whole sound right at the 0 offset
          partLen += sound;
          rest = AUDIO_CHUNK_SIZE - partLen;
          System.arraycopy(silence, 0, data, partLen, rest); // fill rest with silence
          // sound + rest equals the rest before the sound was added, which is the number of bytes
          // written past the beat start.
          barPos = sound + rest;
        }
        return data;
      }
    }
  }

  /**
   * The next chunk then starts with the sound at the beginning of a beat.
   */
  public void reset() {
    barPos = 0;
  }

  /**
   * A faster tempo shortens the beat. If barPos falls past the new end, it moves back by the
   * shrink: 60 to 120 BPM turns 88200 into 44100 and moves 50000 to 5900. A slower tempo keeps
   * barPos. A shrink larger than barPos takes it to 0, so the next beat starts at once.
   */
  public void setBpm(int newBpm) {
    final int newBarSize = Utils.calculateBarLength(BYTES_PER_SECOND, newBpm);
    if(newBpm > this.bpm) {
      if(barPos > newBarSize) {
        final int delta = Utils.calculateBarLength(BYTES_PER_SECOND, this.bpm) - newBarSize;
        barPos = Math.max(0, barPos - delta);
      }
    }
    this.bpm = newBpm;
  }
}
