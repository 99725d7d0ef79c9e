package com.ixdenia.timetrainer

/**
 * Held by MainActivity; nothing reads it yet.
 */
class TrainerDrawables
