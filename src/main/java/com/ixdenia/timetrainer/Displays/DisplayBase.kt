/*
 * Base fragment for metronome displays: it requires the host activity to implement
 * OnFragmentInteractionListener, tells the host when the display resumes or is tapped, and gives
 * subclasses no-op hooks (start, stop, setBeatsAndDivisions, invalidate) to override. Text updates
 * such as the BPM go through the activity's UI thread.
 */
package com.ixdenia.timetrainer.Displays

import android.content.Context
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.widget.TextView

open class DisplayBase : Fragment()
{
    /**
     * Set only while attached, so every call through it uses ?. and does nothing after onDetach.
     */
    protected var listener: OnFragmentInteractionListener? = null
    var bpmDisplay:TextView? = null


    open fun setBeatsAndDivisions(newBeats: Int, newDivisions: Int) {
    }

    interface OnFragmentInteractionListener {
        fun onDisplayLoaded()
        fun onDisplayTapped()
    }

    /**
     * Attaching to a host that does not implement the listener fails at once with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Fires on every resume, not only the first, so the host may be told the display is loaded
     * several times.
     */
    override fun onResume() {
        super.onResume()
        listener?.onDisplayLoaded()
    }

    /**
     * Any click on v is reported to the host as a tap.
     */
    fun initTapTempo(v: View)
    {
        v.setOnClickListener { processSingleTap() }
    }

    fun processSingleTap() : Boolean
    {
        Log.d("lslog", "SINGLE TAP HERE")
        listener?.onDisplayTapped()
        return true
    }


    open fun start() {}

    open fun stop() {}

    // start() runs once per display, so its updates stop for good when the display goes away.
    override fun onDestroy() {
        super.onDestroy()
        stop()
    }

    /**
     * May be called from a non-UI thread; the text change is posted to the UI thread, and nothing
     * happens if the fragment has no activity.
     */
    open fun setBpm(currentBpm: Int) {
        Log.d("lslog", "Pendulum is now setting bpm to " + currentBpm + " with activity "  + activity + " 00")

        Log.d("lslog", "BPM DISPLAY IS " + bpmDisplay)

        activity?.runOnUiThread(java.lang.Runnable {
            bpmDisplay?.setText(currentBpm.toString())
            bpmDisplay?.invalidate()
        })
    }

    open fun setPlaying(playing: Boolean) {
        System.out.print("Set playing in pendulum fragment")

        activity?.runOnUiThread(java.lang.Runnable {
            var ret = playing;
        })
    }

    open fun invalidate() {}

}// Required empty public constructor
