/*
 * Shows the SegmentView ring of beats and divisions together with the BPM text. onCreateView seeds
 * the ring with the controller's beat and division counts. start() runs a ticker at about 30 Hz on
 * one background thread, which copies the current beat and division into the view while playing
 * and requests a redraw. setBeatsAndDivisions passes a changed bar structure to the view.
 * invalidate() syncs the current position at once and redraws directly, so it must run on the UI
 * thread.
 */
package com.ixdenia.timetrainer.Displays

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DisplaySegments : DisplayBase() {

    var frame: Int = 0;
    private val writer = Executors.newSingleThreadScheduledExecutor();
    private val TIMES_PER_SECOND = 30;

    val flashDuration = 0.25f;

    var segmentView: SegmentView? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        Log.d("lslog", ")))))))))))))))))))))))))CREATING DISPLAY VIEW");

        val v = inflater.inflate(R.layout.fragment_display_segments, container, false);

        segmentView = v?.findViewById(R.id.segment_view);
        // The bar structure shown at creation comes from the controller's values at that moment.
        segmentView?.setBeatsAndDivisions(
            MetronomeController2.getBeat(),
            MetronomeController2.getDivision()
        );

        bpmDisplay = v?.findViewById(R.id.display_segments_text_bpm);
        // After layout, the text size is set to 22.5% of the view height in pixels.
        v.post {
            var baseSize = v.measuredHeight;
            var factor = 0.3f;
            var textMultiplier = 0.75f;
            var residual = baseSize * factor * textMultiplier;

            bpmDisplay?.setTextSize(TypedValue.COMPLEX_UNIT_PX, residual);
        }

        initTapTempo(v);

        return v
    }

    override fun start() {
        writer.scheduleAtFixedRate({
            try {
                frame++;
                if (segmentView != null) {
                    if (MetronomeController2.isPlaying()) {
                        // Only updated while playing, so the last highlighted segment stays when
                        // stopped.
                        segmentView?.setCurrentBeatsAndDivisions(
                            MetronomeController2.getCurrentBeat(),
                            MetronomeController2.getCurrentDivision()
                        )
                    }

                    // A redraw is requested on every tick, even while stopped.
                    segmentView?.postInvalidate();
                }

            } catch (e: Exception) {
                // Catching keeps the scheduled task running, because a ScheduledExecutorService
                // cancels a task after it throws.
                e.printStackTrace();
            }
        }, 0, (1000/TIMES_PER_SECOND).toLong(), TimeUnit.MILLISECONDS);
    }

    override fun setBeatsAndDivisions(newBeats: Int, newDivisions: Int)  {
        segmentView?.setBeatsAndDivisions(newBeats, newDivisions);
        // Uses postInvalidate, which may be called off the UI thread.
        segmentView?.postInvalidate();
    }

    override fun invalidate() {
        // Null position values from the controller fall back to 0, the first segment.
        segmentView?.setCurrentBeatsAndDivisions(
            MetronomeController2.getCurrentBeat() ?: 0,
            MetronomeController2.getCurrentDivision() ?: 0
        )
        segmentView?.invalidate();
    }

    override fun stop() {
        writer.shutdownNow()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            DisplaySegments().apply {
                arguments = Bundle().apply {

                }
            }

    }
}
