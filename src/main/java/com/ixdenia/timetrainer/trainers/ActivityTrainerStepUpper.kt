/*
 * Lists the steps of the current step-upper trainer, which MetronomeController2 holds, in a
 * one-column RecyclerView, with each row showing its bpm and duration. Dragging a row reorders the
 * trainer's steps, and swiping left asks for confirmation before removing one. Each reorder or
 * removal calls MetronomeController2.setChangedAndReset(). Tapping a row or the add button opens
 * ActivityStepUpperEdit, passing the step's position, or -1 for a new step, in the "StepPos"
 * extra. onStart hands the adapter the trainer's step list again so edits show on return, and an
 * empty-list message appears whenever the trainer has no steps.
 */
package com.ixdenia.timetrainer.trainers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdenia.timetrainer.MainActivity
import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.trainers_new.StepDetail
import com.ixdenia.timetrainer.trainers_new.TrainerStepUpper

class ActivityTrainerStepUpper : AppCompatActivity() {

    /**
     * Assigned inside the apply block in onCreate. The touch callback and onStart reach the
     * adapter through it, so it must be set before either runs.
     */
    lateinit var mRecycler: RecyclerView
    /**
     * Must be found before checkNoSteps first runs, because that method writes its visibility.
     */
    lateinit var textEmpty: TextView
    lateinit var btnAdd: FloatingActionButton
    lateinit var stepAdapter: StepAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trainer_step_upper)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Step Upper"

        textEmpty = findViewById<TextView>(R.id.textview_step_upper_empty)

        // The cast throws if the controller's current trainer is not a TrainerStepUpper, so this
        // screen can only open while one is active.
        val trainer = MetronomeController2.currentTrainer as TrainerStepUpper

        checkNoSteps()

        val mLayoutManager = GridLayoutManager(this, 1)
        stepAdapter = StepAdapter(trainer.steps, this)
        // Row taps are forwarded to this activity's onClick(view, position) through mListener, and
        // without it taps do nothing.
        stepAdapter.mListener = this

        findViewById<RecyclerView>(R.id.recyclerview_steps).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a single-column grid layout manager
            layoutManager = mLayoutManager

            // specify the adapter
            adapter = stepAdapter
            mRecycler = this
        }


        // Only LEFT is given as a swipe direction here. The drag value of 0 is superseded because
        // getMovementFlags is overridden below.
        val simpleItemTouchCallback = object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // Runs each time a dragged row passes another. For example, dragging row 0 over row 1
            // swaps steps 0 and 1 in the trainer, then moves the row on screen so the data and the
            // view agree.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // on drag
                trainer.swapSteps(
                    viewHolder.adapterPosition,
                    target.adapterPosition
                )
                // let stepAdapter class know
                mRecycler.adapter?.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                // Called after every reorder, as after every deletion, so the controller learns
                // that the step list changed.
                MetronomeController2.setChangedAndReset()
                return true // true if moved, false otherwise
            }

            // specifies the movement directions
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // allows dragging up/down/start/end and swiping left to delete
                return ItemTouchHelper.Callback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                    ItemTouchHelper.LEFT)
            }

            // DELETE STEP BY SWIPING
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Captured now because the dialog callbacks run later, after the user answers.
                val position = viewHolder.adapterPosition
                if (direction == ItemTouchHelper.LEFT) {
                    // The row stays swiped away until the dialog is answered. Cancel, back or a
                    // tap outside rebinds the row at position so it slides back, while Delete
                    // removes the step.
                    val alertDialog = AlertDialog.Builder(this@ActivityTrainerStepUpper)
                        .setTitle("Delete song?")
                        .setMessage("Are you sure you want to delete this song?")
                        .setCancelable(true)
                        .setOnCancelListener { mRecycler.adapter?.notifyItemChanged(position) }
                        .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // un swipe
                                mRecycler.adapter?.notifyItemChanged(position)
                            }
                        })
                        .setPositiveButton("Delete", object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                // The step is removed from the trainer first, then the row.
                                // checkNoSteps then shows the empty text once the last step is
                                // gone.
                                trainer.removeStep(position)
                                mRecycler.adapter?.notifyItemRemoved(position)
                                MetronomeController2.setChangedAndReset()
                                checkNoSteps()
                            }
                        }).create()
                    alertDialog.show()
                }

            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(mRecycler)

        btnAdd = findViewById<FloatingActionButton>(R.id.floatingActionButton)
        btnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                createStep()
            }
        })
    }

    /**
     * Reads the controller's current trainer again rather than a stored one. It shows the
     * empty-list text only when there are zero steps, and otherwise removes the text from the
     * layout.
     */
    fun checkNoSteps() {
        val trainer = MetronomeController2.currentTrainer as TrainerStepUpper
        if (trainer.steps.size == 0) {
            textEmpty.visibility = View.VISIBLE
        } else {
            textEmpty.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.trainer, menu)
        return true
    }

    /**
     * Runs on the first start and on each return from ActivityStepUpperEdit. It reassigns the
     * adapter's list and redraws every row, since this screen is not told which step was added or
     * changed, then updates the empty text the same way checkNoSteps does.
     */
    override fun onStart() {
        super.onStart()

        // get trainer from controller
        val trainer = MetronomeController2.currentTrainer as TrainerStepUpper
        // adapter
        (mRecycler.adapter as StepAdapter).setItems(trainer.steps)
        (mRecycler.adapter as StepAdapter).notifyDataSetChanged()
        if (trainer.steps.size == 0) {
            textEmpty.visibility = View.VISIBLE
        } else
            textEmpty.visibility = View.GONE

    }

    /**
     * Position -1 in "StepPos" asks the edit screen for a new step rather than an existing one.
     */
    fun createStep() {
        var newStepActivity = Intent(this, ActivityStepUpperEdit::class.java).apply {
            // -1 for new step
            putExtra("StepPos", -1)

        }
        startActivity(newStepActivity)

    }
    // open this step in edit mode
    fun onClick(view: View?, position: Int) {
        // an onClick method exists within the StepAdapter class, which passes the clicked position here
        var songEditActivity = Intent(this, ActivityStepUpperEdit::class.java).apply {
            // The adapter position is sent as the step's index. For example, tapping the third row
            // sends 2.
            putExtra("StepPos", position)
        }

        startActivity(songEditActivity)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_done_trainer -> {
                // return to the existing main screen
                val mainActivity = Intent(this, MainActivity::class.java)
                // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the
                // back stack and finishes the screens above it, instead of stacking a new copy.
                mainActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(mainActivity)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    inner class StepAdapter(private var items: List<StepDetail>, private val mContext: Context?)
        : RecyclerView.Adapter<StepAdapter.StepViewHolder>() {

        /**
         * Compared with each bound position in onBindViewHolder, and starts at row 0.
         */
        var selectedRow: Int = 0
        /**
         * Set by the activity after construction, and while null, row taps are ignored.
         */
        var mListener: ActivityTrainerStepUpper? = null

        // we have to implement item listener because it's inside myStepViewHolder
        // and the Activity doesn't have access


        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces only the list reference, so the caller must notify the adapter, as onStart does
         * with notifyDataSetChanged.
         */
        fun setItems(newItems: List<StepDetail>) {
            items = newItems
        }

        inner class StepViewHolder(val layout: ConstraintLayout)
            : RecyclerView.ViewHolder(layout), View.OnClickListener {
            val txtTitle: TextView

            init {
                txtTitle = layout.findViewById(R.id.textview_step_title)
                // The whole row is the click target. The holder itself is the listener, so it
                // reads its current adapterPosition at tap time rather than the position it was
                // bound with.
                layout.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                mListener?.onClick(view,
                    adapterPosition)
            }
        }

        /**
         * Each row is inflated from step_upper_list_item, whose root must be a ConstraintLayout or
         * the cast throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepAdapter.StepViewHolder {
            // create a new view
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.step_upper_list_item, parent, false) as ConstraintLayout
            return StepViewHolder(layout)

        }

        /**
         * The row text joins bpm and duration. For example, a step at 120 bpm shows "120 bpm - "
         * followed by the text of its getDuration() value.
         */
        override fun onBindViewHolder(holder: StepAdapter.StepViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.txtTitle.setText(items[position].bpm.toString() + " bpm - " + items[position].getDuration().toString())

            if (selectedRow == position) {
            } else {
            }
        }

    }
}
