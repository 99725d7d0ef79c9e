/*
 * Shows a single-column list of trainer modes, highlights the one the metronome controller reports
 * as selected, and switches trainers when a row is tapped. The fixed label list feeds
 * TrainerAdapter. A tap travels from TrainerViewHolder through the adapter's mListener back to the
 * activity's onClick. That method installs a fresh trainer carrying the current song's tempo,
 * opens that trainer's settings screen and repaints the highlight. The row index doubles as the
 * trainer identity, so label order, the selectedRow mapping in onCreate and the branches in
 * onClick must stay aligned.
 */
package com.ixdenia.timetrainer.trainers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.Objects.ObjTrainerFactory
import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.TrainerType

class ActivityTrainers : AppCompatActivity() {

    /**
     * Row labels, filled once by getTrainers; a label's index is the position that onClick and
     * onBindViewHolder compare against.
     */
    var items : ArrayList<String> = ArrayList()
    lateinit var mRecycler : RecyclerView
    lateinit var trainerAdapter : ActivityTrainers.TrainerAdapter

    val REQUEST_CODE_SELECT_TRAINER = 5001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trainers)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Trainers")

        // Must run before the adapter is built, because the adapter keeps this list and reports
        // its size as the row count.
        getTrainers()
        val context : Context = this
        val layoutManager = GridLayoutManager(context, 1)
        trainerAdapter = TrainerAdapter(items, context)
        // Without this link, row taps reach nothing, because the view holder forwards clicks only
        // through mListener.
        trainerAdapter.mListener = this

        // Turns the controller's current trainer into a row index so the active mode is
        // highlighted on open; for example, SPEED_UPPER gives row 3.
        when(MetronomeController2.getSelectedTrainerType()) {
            TrainerType.TRAINER_OFF -> trainerAdapter.selectedRow = 0
            TrainerType.BAR_BREAKS -> trainerAdapter.selectedRow = 1
            TrainerType.RANDOM_BEAT_DROP -> trainerAdapter.selectedRow = 2
            TrainerType.SPEED_UPPER -> trainerAdapter.selectedRow = 3
            TrainerType.STEP_UPPER -> trainerAdapter.selectedRow = 4
            TrainerType.INTERPOLATOR -> trainerAdapter.selectedRow = 5
        }

        mRecycler = findViewById<RecyclerView>(R.id.recyclerview_trainers)
        mRecycler.setHasFixedSize(true)
        mRecycler.setLayoutManager(layoutManager)
        mRecycler.setAdapter(trainerAdapter)
        // Brings the highlighted row into view when the screen opens.
        mRecycler.scrollToPosition(trainerAdapter.selectedRow)
    }

    private fun getTrainers() {
        items.add("Off")
        items.add("Bar Breaks")
        items.add("Random Beat Drop")
        items.add("Speed Upper")
        items.add("Step Upper")
    }

    /**
     * A trainer is replaced only when the tapped mode differs from the active one, so tapping the
     * same mode again keeps the existing trainer and its settings. A new trainer starts at the
     * current song's bpm. Every branch except Off then opens that mode's settings screen.
     */
    fun onClick(view: View?, position: Int) {

        // Off
        if(position == 0) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.TRAINER_OFF) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.TRAINER_OFF)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
        }

        // Bar breaks
        else if(position == 1) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.BAR_BREAKS) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.BAR_BREAKS)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
            startActivity(Intent(this, ActivityTrainerBarBreaks::class.java))
        }

        // Random Beat Drop
        else if(position == 2) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.RANDOM_BEAT_DROP) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.RANDOM_BEAT_DROP)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
            startActivity(Intent(this, ActivityTrainerBeatDrop::class.java))
        }

        // Speed Upper
        else if(position == 3) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.SPEED_UPPER) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.SPEED_UPPER)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
            startActivity(Intent(this, AcitvityTrainerSpeedUpper::class.java))
        }

        // Step Upper
        else if(position == 4) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.STEP_UPPER) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.STEP_UPPER)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
            startActivity(Intent(this, ActivityTrainerStepUpper::class.java))
        }

        // Interpolator
        else if(position == 5) {
            if(MetronomeController2.getSelectedTrainerType() != TrainerType.INTERPOLATOR) {
                var base = ObjTrainerFactory.createTrainer(TrainerType.INTERPOLATOR)
                base.bpm = ObjSongFactory.currentSong.bpm
                MetronomeController2.setSelectedTrainer(base)
            }
            startActivity(Intent(this, ActivityTrainerInterpolator::class.java))
        }

        // Storing the row and rebinding all rows moves the orange highlight. An adapterPosition of
        // -1 matches no branch and leaves no row highlighted.
        trainerAdapter.selectedRow = position
        mRecycler.adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action-bar up arrow acts like the back button; returning true marks the event as
            // handled.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Declared as an inner class so onBindViewHolder can reach the activity's resources for the
     * highlight colors.
     */
    inner class TrainerAdapter(private var items : List<String>,
                               private var mContext : Context?)
        : RecyclerView.Adapter<ActivityTrainers.TrainerAdapter.TrainerViewHolder>() {
        /**
         * Index of the row painted orange; every other row is painted dark gray.
         */
        public var selectedRow = 0
        public var mListener : ActivityTrainers? = null

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):TrainerViewHolder {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.trainer_list_item, parent, false) as ConstraintLayout
            return TrainerViewHolder(layout)
        }

        override fun onBindViewHolder(holder: TrainerViewHolder, position :Int) {
            val txtTitle = holder.txtTitle
            txtTitle.setText(items[position])
            // Both branches set a color because a recycled row keeps its previous background.
            if(position == selectedRow)
                holder.layout.setBackgroundColor(resources.getColor(R.color.justin_orange))
            else
                holder.layout.setBackgroundColor(resources.getColor(R.color.colorDarkGray))
        }

        inner class TrainerViewHolder(val layout: ConstraintLayout )
            : RecyclerView.ViewHolder(layout), View.OnClickListener {
            val txtTitle : TextView

            init {
                txtTitle = layout.findViewById(R.id.textview_trainer_title)
                layout.setOnClickListener(this)
            }

            /**
             * adapterPosition is read at click time, so the index reflects the row's current place
             * in the list.
             */
            override fun onClick(v: View?) {
                mListener?.onClick(v, adapterPosition)
            }
        }
    }
}
