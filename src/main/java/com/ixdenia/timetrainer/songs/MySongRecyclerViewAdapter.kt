/*
 * Binds a mutable list of ObjSong to RecyclerView rows showing name, trainer text, BPM and
 * beats:divisions. The list is mutated in place by clear and removeItem. Neither method notifies
 * the RecyclerView, so SongFragment calls the notify methods itself afterwards. Each bound row
 * stores its song as the view's tag, and one shared click listener reads that tag and forwards the
 * song to the listener.
 */
package com.ixdenia.timetrainer.songs

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.R
import java.util.ArrayList

/**
 * [RecyclerView.Adapter] that can display an [ObjSong].
 */
class MySongRecyclerViewAdapter(
        private var mValues: ArrayList<ObjSong>,
        private val mListener: SongFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<MySongRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener serves every row. It takes the song from the tag rather than a position, so a
     * tap always reports the song last bound to that row.
     */
    private val mOnClickListener: View.OnClickListener

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged.
     */
    fun clear() {
        mValues.clear()
    }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as ObjSong
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_song, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textSongName.text = item.name
        holder.textTrainer.text = item.getTrainerText()
        holder.textBPM.text = "${item.bpm}"
        // For example, beats 3 and divisions 8 display as "3:8".
        holder.textBeats.text = "${item.beats}:${item.divisions}"


        with(holder.mView) {
            // The tag is reset on every bind because recycled views are rebound to other songs.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Returns the removed song so the caller can also delete it from storage. An out-of-range
     * position throws IndexOutOfBoundsException.
     */
    fun removeItem(position: Int): ObjSong {
        return mValues.removeAt(position)
    }

    fun getItem(position: Int): ObjSong {
        return mValues[position]
    }

    /**
     * Looks up the four text views once per holder, so binding does not search the view tree each
     * time.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val textSongName: TextView = mView.findViewById(R.id.textview_song_name)
        val textTrainer: TextView = mView.findViewById(R.id.textview_trainer)
        val textBPM: TextView = mView.findViewById(R.id.textview_song_bpm)
        val textBeats: TextView = mView.findViewById(R.id.textview_song_beats)


    }
}
