/*
 * Renders a repeating sound track into a reused byte buffer. getData walks each requested chunk in
 * a loop, alternating between copying the part of the selected sound still due in the current bar
 * and writing zeros up to the bar end, so a chunk can cross bar boundaries. totalBarPos advances
 * with every copy, and whenever barPos reaches the bar length it wraps and the beat counters and
 * start positions are updated. setSoundBuffers must run before getData because the sound arrays
 * are lateinit.
 */
package com.ixdenia.timetrainer.audio

import com.ixdenia.timetrainer.app.utils.Utils
import java.util.Arrays

class AudioDataProvider3 internal constructor(bytesPerSecond: Int, @Volatile internal var bpm: Int) {

    /**
     * Also sizes the silence array, so one silence copy can supply at most this many bytes.
     */
    private var BYTES_PER_SECOND: Int = bytesPerSecond
    @Volatile
    internal lateinit var beatData: ByteArray
    @Volatile
    internal lateinit var accentData: ByteArray
    @Volatile
    internal lateinit var divData: ByteArray
    @Volatile
    internal lateinit var silence: ByteArray
    /**
     * Reused while the requested length stays the same, so a returned array is overwritten by the
     * next getData.
     */
    internal var data: ByteArray? = null
    internal var silentData: ByteArray? = null

    @Volatile
    internal var barPos: Int = 0
    /**
     * Bytes rendered since resetProperly or rebase, advanced copy by copy inside the getData loop.
     */
    @Volatile
    internal var totalBarPos: Int = 0
    @Volatile
    internal var beatCount: Int = 0
    @Volatile
    internal var lastBeatPos: Int = 0
    @Volatile
    internal var lastFullBeatPos: Int = 0
    @Volatile
    internal var lastBeatCount: Int = 0
    @Volatile
    internal var lastFullBeatCount: Int = 0

    init {
        this.silence = ByteArray(BYTES_PER_SECOND)
        Arrays.fill(silence, 0.toByte())
    }

    fun setSoundBuffers(beat: ByteArray, accent: ByteArray) {
        this.beatData = beat
        this.accentData = accent
        this.divData = accent
    }

    fun setSoundBuffers(beat: ByteArray, accent: ByteArray, division: ByteArray) {
        this.beatData = beat
        this.accentData = accent
        this.divData = division
    }

    // Legacy variant: returns the last rendered buffer as is
    fun getData(length: Int, accent: Boolean): ByteArray {
        return data!!
    }

    fun getData(length: Int, soundType: Int): ByteArray {
        if (data != null) {
            if (data!!.size != length) {
                data = ByteArray(length)
            }
        } else {
            data = ByteArray(length)
        }
        // After zeroing, bytes that are not copied into stay silent.
        Arrays.fill(data, 0.toByte())

        val BAR_LENGTH = Utils.calculateBarLength(BYTES_PER_SECOND, bpm)

        val sourceData: ByteArray
        when (soundType) {
            0 -> sourceData = beatData
            1 -> sourceData = accentData
            2 -> sourceData = divData
            else -> sourceData = beatData
        }

        val srcLength = sourceData.size
        // Bytes left before the next bar starts; reset to the full bar on each wrap.
        var remainingInBar = BAR_LENGTH - barPos
        var remaining = length
        var offset = 0
        // Each pass must copy a positive number of bytes, or the loop never ends.
        while (offset < length) {
            // play what is left of the beat sound
            if (barPos < srcLength) {
                // The copy stops at whichever comes first: the end of the sound, the request or
                // the bar.
                val chunk = Math.min(srcLength - barPos, Math.min(remaining, remainingInBar))
                System.arraycopy(sourceData, barPos, data, offset, chunk)
                barPos += chunk
                totalBarPos += chunk
                offset += chunk
                remaining -= chunk
                remainingInBar -= chunk
                if (barPos >= BAR_LENGTH) {// a new beat starts here
                    barPos -= BAR_LENGTH
                    remainingInBar = BAR_LENGTH - barPos
                    // beatCount is incremented before it is recorded, so the first completed bar
                    // reports 1.
                    ++beatCount
                    // Subtracting barPos gives the byte at which the new bar started.
                    lastBeatPos = totalBarPos - barPos
                    lastBeatCount = beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                }
            }
            // fill the rest of the bar with silence
            if (barPos < BAR_LENGTH) {
                // Example: BAR_LENGTH 1000, barPos 900, length 300 and a 50-byte sound skip the
                // sound step; 100 zeros reach the bar end and wrap barPos to 0, with lastBeatPos
                // at byte 100 of the chunk; the next pass copies 50 sound bytes and 150 zeros,
                // leaving barPos at 200.
                val chunk = Math.min(remaining, remainingInBar)
                System.arraycopy(silence, 0, data, offset, chunk)
                barPos += chunk
                totalBarPos += chunk
                offset += chunk
                remaining -= chunk
                remainingInBar -= chunk
                if (barPos >= BAR_LENGTH) {// a new beat starts here
                    barPos -= BAR_LENGTH
                    remainingInBar = BAR_LENGTH - barPos
                    ++beatCount
                    lastBeatPos = totalBarPos - barPos
                    lastBeatCount = beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                }
            }
        }

        return data!!
    }

    /**
     * Keeps totalBarPos and the last-beat fields; resetProperly clears those as well.
     */
    fun reset() {
        barPos = 0
        beatCount = 0
    }

    fun resetProperly() {
        barPos = 0
        beatCount = 0
        totalBarPos = 0
        lastBeatCount = 0
        lastBeatPos = 0
        lastFullBeatPos = 0
        lastFullBeatCount = 0
    }

    fun rebase(newbase: Int) {
        // The argument is doubled; beatCount and barPos stay unchanged.
        val newPos = newbase * 2
        totalBarPos = newPos
        lastBeatPos = newPos
        lastBeatCount = 0
        lastFullBeatPos = newPos
        lastFullBeatCount = 0
    }

    fun setBpm(newBpm: Int) {
        val newBarLength = Utils.calculateBarLength(BYTES_PER_SECOND, newBpm)
        if (newBpm > bpm) {
            //check if needs immediate update
            // At the new length too, or getData's loop could not advance.
            if (barPos >= newBarLength) {
                // This uses the old bpm before it is replaced on the last line. Example: lengths
                // 1000 to 800 move barPos 900 to 700.
                // Never before the bar start: a bar already longer than the new one starts again now.
                barPos = Math.max(0, barPos - (Utils.calculateBarLength(BYTES_PER_SECOND, bpm) - newBarLength))
            }

        }

        bpm = newBpm
    }

}
