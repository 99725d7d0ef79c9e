package com.ixdenia.timetrainer

import android.app.Activity
import android.media.AudioTrack
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.widget.Spinner
import android.widget.TextView
import com.ixdenia.timetrainer.app.MetronomeController2
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Starts MainActivity as a fresh process would: MetronomeController2 is a process-wide object,
 * so the previous test's player is stopped and the controller set up again by doInit.
 */
fun startMain(): ActivityController<MainActivity> {
    if (MetronomeController2.bInitialised) MetronomeController2.setPlaying(false)
    MetronomeController2.bInitialised = false
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Picks the spinner's row as a user would, and lets the selection reach its listener. */
fun spinner(activity: Activity, id: Int, position: Int) {
    activity.findViewById<Spinner>(id)!!.setSelection(position)
    idle()
}

fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.title(): String = findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString()

fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

/** The swipe and drag callback that the list's ItemTouchHelper was built with. */
fun touchCallback(list: RecyclerView): ItemTouchHelper.Callback =
        ItemTouchHelper::class.java.getDeclaredField("mCallback")
                .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback

/** Runs the action and returns the writes to each AudioTrack in the given time after it, in order, a list per track. */
fun captureWrites(millis: Long, action: () -> Unit): Collection<List<ByteArray>> {
    val writes = ArrayList<Pair<AudioTrack, ByteArray>>()
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        synchronized(writes) { writes.add(track to data) }
    }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
        action()
        Thread.sleep(millis)
    } finally {
        ShadowAudioTrack.removeAudioDataListener(listener)
    }
    return synchronized(writes) { writes.groupBy({ it.first }, { it.second }).values }
}

/** Runs the action and returns the PCM bytes written to any AudioTrack in the given time after it, track by track. */
fun capturePcm(millis: Long, action: () -> Unit): ByteArray {
    val written = ByteArrayOutputStream()
    captureWrites(millis, action).forEach { track -> track.forEach { written.write(it) } }
    return written.toByteArray()
}

/** This 16-bit little-endian PCM with each sample scaled by the volume, as a quieter click is written. */
fun ByteArray.atVolume(volume: Float): ByteArray {
    val scaled = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    val samples = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    while (samples.hasRemaining()) scaled.putShort((samples.get() * volume).toInt().toShort())
    return scaled.array()
}

fun ByteArray.contains(part: ByteArray): Boolean =
        (0..size - part.size).any { i -> part.indices.all { j -> this[i + j] == part[j] } }
