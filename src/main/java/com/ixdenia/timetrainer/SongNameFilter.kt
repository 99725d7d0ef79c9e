package com.ixdenia.timetrainer

import android.text.InputFilter
import android.text.Spanned

/**
 * The song name becomes its file name under files/songs, so only letters, digits, spaces, '-' and
 * '_' are kept. A '.' is dropped too, since the song list reads names without their extension.
 */
class SongNameFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        for (i in start until end) {
            val c = source[i]
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_') kept.append(c)
        }
        // null keeps the source as typed
        return if (kept.length == end - start) null else kept
    }
}
