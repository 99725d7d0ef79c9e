/*
 * Shows a dialog with two sliders on a 0–100 scale. One sets the device's music stream volume
 * through AudioManager, and the other passes a metronome volume to the hosting activity through
 * VolumeDialogListener. Both sliders act on every progress change, so there is no confirm step and
 * Done only dismisses. onAttach must bind the host as listener first, because onCreateDialog reads
 * getVolume for the metronome slider's starting position. The master slider converts between
 * percent and the stream's step count in both directions with integer division.
 */
package com.ixdenia.timetrainer.dialogs

import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.widget.SeekBar

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2

class DialogFragmentVolume : DialogFragment() {

    var btnDone: AppCompatButton? = null
    var metronomeController: MetronomeController2? = null

    // Use this instance of the interface to deliver action events
    internal lateinit var listener: VolumeDialogListener

    // The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks.
    interface VolumeDialogListener {
        /**
         * Read when the dialog is built to place the metronome slider, whose max is 100.
         */
        fun getVolume(): Int
        /**
         * Called on every progress change of the metronome slider with a value in 0..100, whether
         * or not the user made the change.
         */
        fun setVolume(progress: Int)
    }

    // Override the Fragment.onAttach() method to instantiate the VolumeDialogListener
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the VolumeDialogListener so we can send events to the host
            listener = context as VolumeDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement VolumeDialogListener")
        }

    }

    var volumeSliderMaster: SeekBar? = null
    var volumeSlider: SeekBar? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity, since the builder and inflater
        // both need one.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            val dialogView = inflater.inflate(R.layout.dialog_volume, null)

            btnDone = dialogView.findViewById(R.id.button_dialog_done) as AppCompatButton?
           btnDone?.setOnClickListener { dismiss() }

            Log.d("lslog", "Listnern volume is ${listener.getVolume()}")

            // Master volume
            volumeSliderMaster = dialogView.findViewById(R.id.volumeSetterMaster) as SeekBar?
            volumeSliderMaster?.max = 100

            val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Converts the stream's step index into percent, truncating; e.g. step 7 of 15 gives
            // 700 / 15 = 46.
            val currentVolume: Int = (audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC
            ) * 100) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Progress is set before the change listener is attached below, so this starting
            // position does not write the volume back.
            volumeSliderMaster?.progress = currentVolume

                volumeSliderMaster?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val max: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // Maps percent back to a stream step, truncating; e.g. 46 with 15 steps
                        // gives 690 / 100 = 6, so a round trip can land one step lower (7 → 46 →
                        // 6).
                        val volume :Int = max * progress / 100
                        // Flags 0 changes the level without showing the system volume panel or
                        // playing a sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }

                }
            )

            // Metronome volume
            volumeSlider = dialogView.findViewById(R.id.volumeSetterMetronome) as SeekBar?

                volumeSlider?.max = 100
                // Set before the listener is attached, so the starting value is not echoed back
                // through setVolume.
                volumeSlider?.progress = listener.getVolume()

                volumeSlider?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        Log.d("lslog", "Volume is $progress")
                        // Forwards each intermediate step of a drag, so the host receives many
                        // calls per gesture.
                        listener.setVolume(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }

                })

            builder.setView(dialogView)

            builder?.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
