/*
 * Shows a dialog where the user turns a song's timer on or off and picks its length in minutes.
 * Each change is written into the ObjSong first, and the song's resulting timer state is then
 * reported to the host through TimerDialogListener. onAttach must bind the host as listener before
 * any control is touched, since both handlers call it. The switch handler reads the picker's
 * value, so both controls are wired up together in onCreateDialog.
 */
package com.ixdenia.timetrainer.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.widget.NumberPicker

import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.R

/**
 * setSongObject gives the song to edit; a dialog that the system recreates without it edits the
 * current song.
 */
class DialogFragmentTimer : DialogFragment() {

    var switch: SwitchCompat? = null
    var picker: NumberPicker? = null
    /**
     * Song whose bTimer and timerMinutes the controls read and write; both handlers dereference it
     * with !!.
     */
    var objSong: ObjSong? = null
    lateinit var btnDone: AppCompatButton

    fun setSongObject(newSong: ObjSong) {
        objSong = newSong
    }

    internal lateinit var listener: TimerDialogListener

    interface TimerDialogListener {
        fun setTimer(bEnabled: Boolean, duration: Int)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host Context that does not implement the interface fails here, at attach time,
            // instead of later when a control is used.
            listener = context as TimerDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement TimerDialogListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (objSong == null) objSong = ObjSongFactory.currentSong
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            val dialogView = inflater.inflate(R.layout.dialog_timer, null)

            btnDone = dialogView.findViewById<AppCompatButton>(R.id.button_dialog_done)
            // Done only closes the dialog; every change has already been sent to the listener as
            // it happened.
            btnDone.setOnClickListener { dismiss() }

            switch = dialogView.findViewById(R.id.switch_timer_enabled) as SwitchCompat?
            switch?.let {s ->
                s.isChecked = objSong!!.bTimer
                s.setOnClickListener {
                    // Passes the picker's current minutes with the new switch state, so enabling
                    // keeps the length shown; the listener then gets the values as stored by
                    // setTimer.
                    objSong!!.setTimer((it as SwitchCompat).isChecked, picker!!.value)
                    listener.setTimer(objSong!!.bTimer, objSong!!.timerMinutes)
                }
            }

            // Number Picker
            picker = dialogView.findViewById(R.id.number_picker_timer) as NumberPicker
            picker?.let {p->
                with(p) {
                    // Minutes run from 1 to 30 without wrapping, so scrolling past 30 stops there
                    // instead of jumping to 1.
                    minValue = 1
                    maxValue = 30
                    wrapSelectorWheel = false
                    value = objSong!!.timerMinutes

                    setOnValueChangedListener { _, _, newVal ->
                        Log.d("lslog", "Number picker is now $newVal")
                        // Writes timerMinutes directly, leaving bTimer unchanged; e.g. moving from
                        // 5 to 6 with the timer off reports (false, 6).
                        objSong!!.timerMinutes = newVal
                        listener.setTimer(objSong!!.bTimer, objSong!!.timerMinutes)

                    }
                }
            }

            builder.setView(dialogView)

            builder?.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

}
