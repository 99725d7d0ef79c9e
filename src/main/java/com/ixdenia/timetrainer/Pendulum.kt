package com.ixdenia.timetrainer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixdenia.timetrainer.ui.GrillAnimator

import kotlin.jvm.JvmStatic

// Argument keys for the fragment initialization parameters
internal const val ARG_PARAM1 = "param1"
/**
 * These keys must match between newInstance and onCreate, which reads them back.
 */
internal const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [Pendulum.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [Pendulum.newInstance] factory method to
 * create an instance of this fragment.
 */
class Pendulum : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    private var animator: GrillAnimator? = null
    var bpmDisplay: TextView? = null
    private var flashRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment was built without newInstance.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Log.d("lslog", "Creating view for Pendulum")
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_pendulum, container, false)

        // Now find views
        bpmDisplay = v.findViewById(R.id.textview_bpm) as TextView
        val grillBackground = v.findViewById(R.id.grill_bg_frag) as ImageView
        val grillFlash = v.findViewById(R.id.grill_flash_frag) as ImageView
        val pendulum = v.findViewById(R.id.pendulum_frag) as ImageView
        animator = GrillAnimator(grillBackground, grillFlash, pendulum)
        initListeners()

        Log.d("lslog", "Creating view for Pendulum FINISHED")

        // Display has been loaded, notify activity
        Log.d("lslog", "Display loadewd call to listener $listener")
        // Runs at the end of onCreateView, so the activity can push bpm and play state once the
        // views exist; onAttach has already set listener.
        listener?.onDisplayLoaded()
        return v
    }

    private fun initListeners() {
        // A single shared instance, so every scheduleTick posts the same object.
        flashRunnable = object : Runnable {
            override fun run() {
                animator?.flash()
            }
        }
    }

    fun setBpm(currentBpm: Int) {
        Log.d("lslog", "Pendulum is now setting bpm to ${currentBpm} with activity ${activity} " + "00")
        Log.d("lslog", "BPM DISPLAY IS $bpmDisplay")

        // Update the views on the UI thread
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                bpmDisplay?.text = Integer.toString(currentBpm)
                animator?.setBpm(currentBpm)
                bpmDisplay?.invalidate()
            }

        })

    }

    /**
     * Same threading rule as setBpm: start and stop run on the UI thread, or not at all when
     * detached.
     */
    fun setPlaying(playing: Boolean) {
        System.out.print("Set playing in pendulum fragment")
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if(playing) {
                    animator?.start()
                }
                else {
                    animator?.stop()
                }
            }
        })
    }

    /**
     * Does nothing before onCreateView, since bpmDisplay is null then; a value of 500 flashes half
     * a second later.
     */
    fun scheduleTick(miliseconds: Long) {
        bpmDisplay?.postDelayed(flashRunnable, miliseconds)
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The host must implement OnFragmentInteractionListener; attaching to any other context
     * throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Cleared so the fragment keeps no reference to a detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun onDisplayLoaded()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment Pendulum.
         */
        @JvmStatic fun newInstance(param1: String, param2: String): Pendulum {
            val fragment = Pendulum()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
