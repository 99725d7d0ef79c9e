/*
 * Shows the songs from ObjSongFactory in a vertical list, lets the user delete one by swiping it
 * left and confirming, and offers a reset button. The hosting context becomes the listener in
 * onAttach and is cleared in onDetach. The adapter receives that listener when the view is
 * created, so row taps and reset reach the activity. Deletion removes the song from the adapter's
 * list, then from storage, then notifies the RecyclerView. clearList lets the activity empty the
 * shown list after a delete-all.
 */
package com.ixdenia.timetrainer.songs

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.R

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [SongFragment.OnListFragmentInteractionListener] interface.
 */
class SongFragment : Fragment() {

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter is built with the attached
     * host as its listener.
     */
    private var listener: OnListFragmentInteractionListener? = null

    /**
     * Assigned in onCreateView. Calling clearList before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments
    }

    /**
     * The adapter's clear does not notify, so notifyDataSetChanged is needed here to redraw the
     * now empty list.
     */
    fun clearList() {
        val adapter = recycler.adapter as MySongRecyclerViewAdapter
        adapter?.clear()
        (recycler.adapter as RecyclerView.Adapter<*>).notifyDataSetChanged()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        Log.d("lslog", "CREATING SONGS VIEW")
        val view = inflater.inflate(R.layout.fragment_song_list, container, false)


        // Set the adapter
        recycler = view.findViewById<RecyclerView>(R.id.list)
        if (recycler is RecyclerView) {
            with(recycler) {

                layoutManager = LinearLayoutManager(recycler.context)
                adapter = MySongRecyclerViewAdapter(ObjSongFactory.getSongList(), listener)



                // Drag directions are 0 and only LEFT is a swipe direction, so rows cannot be
                // reordered and onMove is never needed.
                val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                        return false
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                        // The position is captured at swipe time and used later by the dialog
                        // callbacks, both to restore the row and to remove it.
                        val position = viewHolder.adapterPosition
                        Log.d("lslog", "Want tp remove view holder " + position)


                        if(direction == ItemTouchHelper.LEFT) {


                            // The row stays in the adapter until Delete is pressed. Cancel, back or
                            // a tap outside rebinds it with notifyItemChanged so the swiped-out view
                            // comes back.
                            AlertDialog.Builder(this@SongFragment.context!!)
                            .setTitle("Delete song?")
                            .setMessage("Are you sure you want to delete this song?")
                            .setCancelable(true)
                            .setOnCancelListener { recycler.adapter?.notifyItemChanged(position) }
                            .setNegativeButton("Cancel", { dialog, _ ->
                                recycler.adapter?.notifyItemChanged(position)
                            })
                            .setPositiveButton("Delete", { dialog, _ ->

                                Log.d("lslog", "Removing item " + recycler.adapter?.itemCount)

                                val adapter = recycler.adapter as MySongRecyclerViewAdapter

                                if(adapter != null) {
                                    // The item is removed from the list before notifyItemRemoved,
                                    // so the item count already matches when the RecyclerView
                                    // animates. For example, with 5 songs and a swipe at position
                                    // 2, the list drops to 4 and rows 3 and 4 shift up.
                                    val song = adapter.removeItem(position)

                                    // Storage deletion uses the exact song object just taken out
                                    // of the list.
                                    ObjSongFactory.deleteSong(song)

                                }
                                recycler.adapter?.notifyItemRemoved(position)

                                Log.d("lslog", "tried Removing item " + recycler.adapter?.itemCount)

                            }).create().show()
                        }
                    }
                }

                val swipeHelper = ItemTouchHelper(swipeCallback)
                // Attaching hooks the swipe gestures to this list.
                swipeHelper.attachToRecyclerView(recycler)

            }
        }

        view.findViewById<Button>(R.id.button_reset_song).setOnClickListener {
            // Reset is handed to the host, which finishes with the "_default" song name.
            listener?.setDefaultSong()

        }

        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the interface fails here with a RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the fragment keeps no reference to an activity it has left.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: ObjSong?)
        fun setDefaultSong()
    }

    companion object {

        @JvmStatic
        fun newInstance(columnCount: Int): SongFragment {
            val fragment = SongFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
