/*
 * A dialog for choosing a song's time signature, beat count and division count through three
 * groups of toggle buttons that each allow one selection. The host activity is captured as the
 * listener in onAttach, and onCreateDialog then inflates the layout, collects and labels the
 * buttons, and marks the song's current values. Each click writes the chosen values into the
 * shared objSong and reports beats and divisions to the listener. Picking a signature sets beats
 * and divisions, while picking beats or divisions re-derives which signature button, if any,
 * matches.
 */
package com.ixdenia.timetrainer.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.view.View

import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.Objects.ObjSongFactory
import com.ixdenia.timetrainer.R

class DialogFragmentBeats : DialogFragment() {

    internal lateinit var listener: BeatsDialogListener
    var objSong: ObjSong? = null
    /**
     * Each group holds eight buttons in layout order; in the beats and divisions groups, index i
     * stands for the value i+1.
     */
    var buttonsSigs: ArrayList<BeatToggleButton> = ArrayList()
    var buttonsBeats: ArrayList<BeatToggleButton> = ArrayList()
    var buttonsDivisions: ArrayList<BeatToggleButton> = ArrayList()
    lateinit var btnDone: AppCompatButton
    var sigs= arrayOf("4/4","3/4","2/4", "5/4", "3/8", "6/8", "9/8", "12/8")
    /**
     * Parallel to sigs by index, each pair is (beats, divisions), as setBeatsAndDivisionsFromSig
     * destructures it; for example "6/8" at index 5 gives two beats of three divisions.
     */
    var sigDeets= arrayOf(Pair(4,1),Pair(3,1),Pair(2,1), Pair(5,1),Pair(1,3),Pair(2,3),Pair(3,3),Pair(4,3))
    interface BeatsDialogListener {
        fun setBeats(beats: Int, divisions: Int)
    }


    //this sets the current state of the ObjSong
    fun setSongObject(newSong: ObjSong){
        objSong = newSong
    }

    //this overrides onAttach to hook up the host activity's listener to this dialog
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the BeatsDialogListener so we can send events to the host
            listener = context as BeatsDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement BeatsDialogListener"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Create onCreate")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "Create dioalgo")
        // A dialog that the system recreates gets no setSongObject call, so it edits the current song.
        if (objSong == null) objSong = ObjSongFactory.currentSong
        val hostActivity: FragmentActivity = activity ?: throw IllegalStateException("Activity cannot be null")
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(hostActivity)
        val inflater = this.requireActivity().layoutInflater
        val rootView = inflater.inflate(R.layout.dialog_beats, null)
        btnDone = rootView.findViewById(R.id.button_dialog_done)
        // Done only dismisses, because every click has already updated objSong and notified the
        // listener.
        btnDone.setOnClickListener{dismiss()}
        // Buttons must be collected before mapSig indexes them.
        findButtons(rootView)
        mapSig()
        builder.setView(rootView)
        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Selects one button in each of the three groups, using value-1 as the index. For example,
     * index 7 ("12/8") gives (4,3), which selects beats button 3 and divisions button 2. It does
     * not notify the listener; the caller does that.
     */
    fun setBeatsAndDivisionsFromSig(thisSig: Int){
        val (thisBeats, thisDivisions) = sigDeets[thisSig]
        objSong!!.setBeatsAndDivisions(thisBeats,thisDivisions)
        setButtons(buttonsSigs[thisSig],buttonsSigs)
        setButtons(buttonsBeats[thisBeats-1],buttonsBeats)
        setButtons(buttonsDivisions[thisDivisions-1],buttonsDivisions)


    }


    /**
     * With no song it returns without touching any button. Otherwise beats and divisions must lie
     * in 1..8 to index the groups. The first signature whose pair matches is selected; if none
     * matches, for example beats 6 with divisions 1, every signature button is cleared.
     */
    fun mapSig(){
        if(objSong!=null){
            setButtons(buttonsBeats[objSong!!.beats-1],buttonsBeats)
            setButtons(buttonsDivisions[objSong!!.divisions-1],buttonsDivisions)
        } else {return}
        for((index,item) in sigDeets.withIndex()){
            if(objSong!!.beats==item.first && objSong!!.divisions==item.second){
                setButtons(buttonsSigs[index],buttonsSigs)
                return

            }
        }
        resetButtons(buttonsSigs)
    }

    fun findButtons(view: View){


        buttonsSigs.add(view.findViewById(R.id.button_sigs_1))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_2))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_3))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_4))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_5))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_6))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_7))
        buttonsSigs.add(view.findViewById(R.id.button_sigs_8))
        // Labels are assigned only after all eight buttons are added, so each button's position
        // matches its entry in sigs.
        buttonsSigs.forEachIndexed{index, button -> formatSigsButton(button,index)}

        buttonsBeats.add(view.findViewById(R.id.button_beats_1))
        buttonsBeats.add(view.findViewById(R.id.button_beats_2))
        buttonsBeats.add(view.findViewById(R.id.button_beats_3))
        buttonsBeats.add(view.findViewById(R.id.button_beats_4))
        buttonsBeats.add(view.findViewById(R.id.button_beats_5))
        buttonsBeats.add(view.findViewById(R.id.button_beats_6))
        buttonsBeats.add(view.findViewById(R.id.button_beats_7))
        buttonsBeats.add(view.findViewById(R.id.button_beats_8))
        buttonsBeats.forEachIndexed{index, button -> formatBeatsButton(button,index)}

        buttonsDivisions.add(view.findViewById(R.id.button_divisions_1))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_2))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_3))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_4))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_5))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_6))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_7))
        buttonsDivisions.add(view.findViewById(R.id.button_divisions_8))
        buttonsDivisions.forEachIndexed{index, button -> formatDivisionsButton(button,index)}

    }



    fun formatSigsButton(button: BeatToggleButton, index: Int){
        button.setLabel(sigs[index])
        // The tag carries the index into the click handler, which checks that it is an Int before
        // using it.
        button.tag = index
        button.setOnClickListener {
            setButtons(button,buttonsSigs)
            val sigIndex = button.tag
            if( sigIndex  is Int){

                setBeatsAndDivisionsFromSig(sigIndex )
                listener.setBeats(objSong!!.beats,objSong!!.divisions)
            }

        }
    }






    fun formatBeatsButton(button: BeatToggleButton, index: Int){
        button.setLabel((index+1).toString())
        button.setOnClickListener {
            setButtons(button,buttonsBeats)
            // After reporting, mapSig re-matches the signature, so choosing 3 beats while
            // divisions is 1 selects "3/4".
            objSong?.beats = index+1
            listener.setBeats(objSong!!.beats,objSong!!.divisions)
            mapSig()
        }
    }

    fun formatDivisionsButton(button: BeatToggleButton, index: Int){
        button.setLabel((index+1).toString())
        button.setOnClickListener {
            setButtons(button,buttonsDivisions)
            // As with beats, changing divisions can select a different signature button or clear
            // them all.
            objSong?.divisions = index+1
            listener.setBeats(objSong!!.beats,objSong!!.divisions)
            mapSig()
        }
    }

    /**
     * Selection is exclusive: only thisButton stays selected. If thisButton is not in the list,
     * every button in the list is deselected.
     */
    fun setButtons(thisButton: BeatToggleButton, array: ArrayList<BeatToggleButton>){
        array.forEach{
            it.isSelected = it == thisButton
        }
    }

    /**
     * Used when the song's beats and divisions match no entry in sigDeets.
     */
    fun resetButtons(array: ArrayList<BeatToggleButton>){
        array.forEach{
            it.isSelected = false
        }
    }

    companion object {
        private const val TAG = "lslog"
    }
}
