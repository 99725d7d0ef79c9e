package com.ixdenia.timetrainer

import android.view.View
import com.ixdenia.timetrainer.app.MetronomeController2

/** + raises the tempo by 1 BPM. */
class IncBpmClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        MetronomeController2.increaseBpm(1)
    }
}

/** - lowers the tempo by 1 BPM. */
class DecBpmClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        MetronomeController2.increaseBpm(-1)
    }
}

/** A long press on - lowers the tempo by 10 BPM in one step. */
class DecBpmLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        MetronomeController2.increaseBpm(-10)
        return true
    }
}
