/*
 * Shows the CircleDotsView with a BPM label. On creation it seeds the bar shape from
 * MetronomeController2 and sizes the label after layout. start() schedules a background task about
 * 30 times a second that copies the controller's current beat and division into the view while the
 * controller is playing, then calls postInvalidate. stop(), also called from onDestroy, shuts down
 * that executor.
 */
package com.ixdenia.timetrainer.Displays

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DisplayCircleDots : DisplayBase()
{
    var circleDotsView: CircleDotsView? = null
    var frame = 0

    companion object
    {
        // Arguments are an empty Bundle, so the fragment takes all its state from
        // MetronomeController2.
        @JvmStatic
        fun newInstance(): DisplayCircleDots {
            val fragment = DisplayCircleDots()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var args = arguments
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("lslog", ")))))))))))))))))))))))))CREATING DISPLAY VIEW")
        var view = inflater.inflate(R.layout.fragment_display_circledots, container, false)

        // This gives null if the layout has no such id; every later use goes through ?.
        circleDotsView = view.findViewById<View>(R.id.circledots_view) as CircleDotsView?

        circleDotsView?.setBeatsAndDivisions(MetronomeController2.getBeat(), MetronomeController2.getDivision())

        bpmDisplay = view.findViewById<TextView>(R.id.display_circledots_text_bpm)



        // Posted so it runs after layout, when measuredHeight is known: an 800 px tall view gets
        // 800 × 0.30 × 0.75 = 180 px text.
        view.post(java.lang.Runnable {
                                        var size = view.measuredHeight.toFloat() * .30f * .75f
                                        bpmDisplay?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                                    })
        return view
    }




    /**
     * Uses postInvalidate, so it works from any thread.
     */
    override fun setBeatsAndDivisions(newBeats: Int, newDivisions: Int)
    {
        circleDotsView?.setBeatsAndDivisions(newBeats, newDivisions)
        circleDotsView?.postInvalidate()
    }



    /**
     * A single thread, so ticks never overlap; the executor belongs to this fragment instance, and
     * after stop() any new schedule is rejected.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor()
    private val TIMES_PER_SECOND = 30

    override fun start() {
        // The period is integer division, 1000 / 30 = 33 ms, which gives about 30.3 ticks per
        // second.
        writer.scheduleAtFixedRate({
                                         try
                                         {
                                             frame++
                                             if (circleDotsView != null)
                                             {
                                                 // While the controller is not playing, the view
                                                 // keeps its last position but is still redrawn.
                                                 if (MetronomeController2.isPlaying())
                                                 {
                                                     var beatPos = MetronomeController2.getBeatPosition()
                                                     var divisionPos = MetronomeController2.getDivisionPosition()
                                                     circleDotsView?.setCurrentBeatsAndDivisions(MetronomeController2.getCurrentBeatInBar(),
                                                                                                 beatPos,
                                                                                                 MetronomeController2.getCurrentDivision(),
                                                                                                 divisionPos)
                                                 }
                                                 circleDotsView?.postInvalidate()
                                             }
                                         } catch (e: Exception) {
                                             e.printStackTrace()
                                         }

                                     },
                                     0,
                                     1000 / TIMES_PER_SECOND.toLong(),
                                     TimeUnit.MILLISECONDS)
    }

    override fun stop()
    {
        writer.shutdownNow()
    }



    /**
     * Same update as one tick, but it calls invalidate() directly, so it must run on the UI
     * thread.
     */
    override fun invalidate()
    {
        var beatPos = MetronomeController2.getBeatPosition()
        var divisionPos = MetronomeController2.getDivisionPosition()
        circleDotsView?.setCurrentBeatsAndDivisions(
            MetronomeController2.getCurrentBeatInBar(),
            beatPos,
            MetronomeController2.getCurrentDivision(),
            divisionPos)
        circleDotsView?.invalidate()
    }
    val flashDuration = .25f

}// Required empty public constructor
