/*
 * Checks that ObjSong builds itself from JSON. songJson supplies every song key the tests need
 * plus a chosen trainer value, and each test varies only the trainer or removes one key. Trainers
 * are rebuilt by their "type" field, and anything that yields no trainer reads as "No Trainer".
 */
package com.ixdenia.timetrainer

import com.ixdenia.timetrainer.Objects.ObjSong
import com.ixdenia.timetrainer.trainers.BarBreaksSettings
import com.ixdenia.timetrainer.trainers_new.StepDetail
import com.ixdenia.timetrainer.trainers_new.StepUpperSettings
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongJsonTest {

    /**
     * The trainer parameter is typed Any so that both a string and a JSONObject can be stored
     * under "trainer"; bChanged is always put as true.
     */
    private fun songJson(trainer: Any) = JSONObject()
            .put("id", 1).put("name", "Song").put("bpm", 100).put("beats", 3).put("divisions", 2)
            .put("bTimer", false).put("timerMinutes", 0).put("dtCreated", 0.0).put("bChanged", true)
            .put("trainer", trainer)

    @Test
    fun trainerIsReadBackByItsType() {
        val steps = StepUpperSettings().apply { steps.add(StepDetail(80, 30, 2, true)) }
        // Round-tripping through toString forces the trainer to be parsed back from text rather
        // than reused as the same object.
        val song = ObjSong(JSONObject(songJson(steps.getJSON()).toString()))
        assertEquals(listOf(StepDetail(80, 30, 2, true)), (song.trainer as StepUpperSettings).steps)
        assertEquals("Step Upper : 1 step [80]", song.getTrainerText())

        // Missing settings keys take their defaults
        val breaks = ObjSong(songJson(JSONObject().put("type", "BAR_BREAKS"))).trainer as BarBreaksSettings
        assertEquals("Bar Breaks : 1 solid : [ 1 solid : 1 muted ]", breaks.getTrainerText())

        // An empty string, TRAINER_OFF, an unknown type and an object with no type each leave the
        // trainer null.
        for (none in listOf<Any>("", JSONObject().put("type", "TRAINER_OFF"), JSONObject().put("type", "NOPE"), JSONObject())) {
            val song2 = ObjSong(songJson(none))
            assertNull(song2.trainer)
            assertEquals("No Trainer", song2.getTrainerText())
        }
        // bChanged is put as true every time, yet an empty-string trainer reads back false while
        // an empty trainer object keeps true.
        assertFalse(ObjSong(songJson("")).bChanged)
        assertTrue(ObjSong(songJson(JSONObject())).bChanged)
    }

    @Test(expected = JSONException::class)
    fun aMissingSongKeyIsRefused() {
        // With "bpm" removed, the constructor must throw JSONException.
        ObjSong(songJson("").apply { remove("bpm") })
    }
}
