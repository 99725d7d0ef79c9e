/*
 * Renders a repeating sound track as byte chunks: each getData call fills one reused buffer with
 * part of the selected sound or with zero bytes, depending on where barPos sits inside the current
 * bar. The bar length comes from Utils.calculateBarLength for the current bpm. setSoundBuffers
 * must run before the first getData because the sound arrays are lateinit. As it renders, getData
 * advances totalBarPos and records where the latest beat began, and where the latest beat not
 * rendered with soundType 2 began, in volatile fields that other threads can read. reset,
 * resetProperly, rebase and setBpm adjust this position state between calls.
 */
package com.ixdenia.timetrainer.audio

import com.ixdenia.timetrainer.app.utils.Utils
import java.util.Arrays

class AudioDataProvider2 internal constructor(bytesPerSecond: Int, @Volatile internal var bpm: Int) {

    /**
     * Also sizes the silence array, so a single copy of silence can supply at most this many
     * bytes.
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
     * Output buffer, kept while the requested length stays the same, so an array returned by
     * getData is overwritten by the next call.
     */
    internal var data: ByteArray? = null
    internal var silentData: ByteArray? = null

    /**
     * Byte offset inside the current bar; 0 means a bar begins with the next byte rendered.
     */
    @Volatile
    internal var barPos: Int = 0
    /**
     * Bytes rendered since the last resetProperly or rebase; lastBeatPos and lastFullBeatPos are
     * measured on this scale.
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

    /**
     * With two sounds, divisions reuse the accent sound.
     */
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
        // After zeroing, any byte range that is not copied into is already silent.
        Arrays.fill(data, 0.toByte())

        // Computed once per call, so a setBpm during rendering takes effect on the next chunk.
        val BAR_LENGTH = Utils.calculateBarLength(BYTES_PER_SECOND, bpm)

        val sourceData: ByteArray
        // Unknown sound types fall back to the plain beat.
        when (soundType) {
            0 -> sourceData = beatData
            1 -> sourceData = accentData
            2 -> sourceData = divData
            else -> sourceData = beatData
        }

        val srcLength = sourceData.size

        // the requested chunk ends within the current bar
        if (barPos + length <= BAR_LENGTH) {
            // Still inside the sound: copy its remaining bytes, then zeros up to length.
            if (barPos < srcLength) {
                System.arraycopy(sourceData, barPos, data, 0, srcLength - barPos)
                System.arraycopy(silence, 0, data, srcLength - barPos, length - (srcLength - barPos))
                if (barPos == 0) {// a beat started at the beginning of the buffer
                    // The start is recorded before beatCount is incremented, so lastBeatCount
                    // holds the index of the beat just started, 0 for the first.
                    lastBeatPos = totalBarPos
                    lastBeatCount = beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    ++beatCount
                }
            } else {
                System.arraycopy(silence, 0, data, 0, length)
            }

            // Landing exactly on the bar end wraps to 0, so the next call starts a new beat at
            // offset 0; for example BAR_LENGTH 1000, barPos 800 and length 200 give barPos 0.
            barPos = if (barPos + length == BAR_LENGTH) 0 else barPos + length
        } else {// the requested chunk crosses into the next bar
            if (barPos < srcLength) {
                System.arraycopy(sourceData, barPos, data, 0, srcLength - barPos)
                System.arraycopy(silence, 0, data, srcLength - barPos, BAR_LENGTH - barPos - (srcLength - barPos))
                // Index inside this buffer where the next bar begins.
                val firstOffset = BAR_LENGTH - barPos
                if (barPos == 0) {// a beat started at the beginning of the buffer
                    lastBeatPos = totalBarPos
                    lastBeatCount = beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    ++beatCount
                }

                // Number of buffer bytes that belong to the next bar.
                val firstLength = length - firstOffset
                if (firstLength <= srcLength) {
                    System.arraycopy(sourceData, 0, data, firstOffset, firstLength)
                    // totalBarPos still holds the count before this chunk, so adding firstOffset
                    // gives the exact byte where the new bar started.
                    lastBeatPos = totalBarPos + firstOffset
                    lastBeatCount = beatCount
                    ++beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    barPos = firstLength
                } else {
                    System.arraycopy(sourceData, 0, data, firstOffset, srcLength)
                    lastBeatPos = totalBarPos + firstOffset
                    lastBeatCount = beatCount
                    ++beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    System.arraycopy(
                        silence,
                        0,
                        data,
                        firstOffset + srcLength,
                        length - (firstOffset + srcLength)
                    )
                    // This reduces to length - firstOffset, the same firstLength as the other
                    // branch.
                    barPos = length - (firstOffset + srcLength) + srcLength
                }
            } else {
                // Example: BAR_LENGTH 1000, barPos 900, length 300 and a 50-byte sound give 100
                // zeros, then firstLength 200 exceeds 50, so the whole sound goes at offset 100,
                // lastBeatPos becomes totalBarPos + 100, zeros fill bytes 150 to 299 and barPos
                // ends at 200.
                val firstOffset = BAR_LENGTH - barPos
                System.arraycopy(silence, 0, data, 0, firstOffset)
                val firstLength = length - firstOffset
                if (firstLength <= srcLength) {
                    System.arraycopy(sourceData, 0, data, firstOffset, firstLength)
                    lastBeatPos = totalBarPos + firstOffset
                    lastBeatCount = beatCount
                    ++beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    barPos = firstLength
                } else {
                    System.arraycopy(sourceData, 0, data, firstOffset, srcLength)
                    lastBeatPos = totalBarPos + firstOffset
                    lastBeatCount = beatCount
                    ++beatCount
                    if (soundType != 2) {
                        lastFullBeatCount = lastBeatCount
                        lastFullBeatPos = lastBeatPos
                    }
                    System.arraycopy(
                        silence,
                        0,
                        data,
                        firstOffset + srcLength,
                        length - (firstOffset + srcLength)
                    )
                    barPos = length - (firstOffset + srcLength) + srcLength
                }
            }
        }

        // Advanced only after the beat positions are set, since they add offsets to the total from
        // before this chunk.
        totalBarPos += length

        return data!!
    }

    /**
     * Keeps totalBarPos and the last-beat fields, so positions already reported stay on the same
     * scale.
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
        // The argument is doubled before it becomes the running position; beatCount and barPos are
        // left unchanged.
        val newPos = newbase * 2
        totalBarPos = newPos
        lastBeatPos = newPos
        lastBeatCount = 0
        lastFullBeatPos = newPos
        lastFullBeatCount = 0
    }

    fun setBpm(newBpm: Int) {
        val newBarLength = Utils.calculateBarLength(BYTES_PER_SECOND, newBpm)
        // Only a rise in tempo can move barPos; example: old bar 3000, new bar 500 and barPos 1000
        // give -1500, which is raised to 0.
        if (newBpm > bpm) {
            //check if needs immediate update
            if (barPos > newBarLength) {
                // This uses the old bpm, so bpm must be updated only afterwards.
                // Never before the bar start: a bar already longer than the new one starts again now.
                barPos = Math.max(0, barPos - (Utils.calculateBarLength(BYTES_PER_SECOND, bpm) - newBarLength))
            }

        }

        bpm = newBpm
    }

}
