@file:JvmName("PendulumKt")

package com.ixdenia.timetrainer

// Argument keys for the fragment initialization parameters
internal const val ARG_PARAM1 = "param1"
/**
 * These keys must match between newInstance and onCreate, which reads them back.
 */
internal const val ARG_PARAM2 = "param2"
