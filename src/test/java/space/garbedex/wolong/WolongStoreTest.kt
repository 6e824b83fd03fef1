/*
 * Checks that WolongStore saves and loads NoteEntry lists through a private SharedPreferences
 * file, stored as a JSON array under the "notes" key.
 */
package space.garbedex.wolong

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WolongStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Same file as the store, so tests can inspect and plant raw JSON.
     */
    private val prefs = ctx.getSharedPreferences("wolong_oracle_app_v1", Context.MODE_PRIVATE)

    @Test
    fun roundTripKeepsOrderAndFieldsAndWritesAtMost40() {
        // 41 notes go in; only the first 40 are written, in input order.
        val notes = (1..41).map { NoteEntry("id$it", "12-0$it", "text $it") }
        WolongStore.saveNotes(ctx, notes)
        assertEquals(40, JSONArray(prefs.getString("notes", null)).length())
        assertEquals(notes.take(40), WolongStore.loadNotes(ctx))
    }

    @Test
    fun missingKeyBadJsonAndNonObjectsGiveWhatCanBeRead() {
        assertEquals(emptyList<NoteEntry>(), WolongStore.loadNotes(ctx))
        prefs.edit().putString("notes", "not json").commit()
        assertEquals(emptyList<NoteEntry>(), WolongStore.loadNotes(ctx))
        // Non-object items are skipped while object items still load; a missing key or bad JSON
        // gives an empty list.
        prefs.edit().putString("notes", """[1, "x", {"id":"a","date":"d","text":"t"}]""").commit()
        assertEquals(listOf(NoteEntry("a", "d", "t")), WolongStore.loadNotes(ctx))
    }
}
