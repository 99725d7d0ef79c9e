/*
 * Holds one step's tempo and length; bBars chooses whether getDuration shows bars or seconds.
 */
package com.ixdenia.timetrainer.trainers_new

data class StepDetail(var bpm: Int, var seconds: Int, var bars: Int, var bBars: Boolean) {

    fun getDuration(): String {
        if (bBars) {
            return "$bars bars"
        }
        else {
            return "${seconds}s"
        }
    }
}
