/*
 * Keeps notes as one JSON array string under the "notes" key of a private preferences file.
 * loadNotes rebuilds NoteEntry values from that array, and saveNotes overwrites it with a new
 * array built from the given list.
 */
package space.garbedex.wolong

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object WolongStore {
    private const val PREF = "wolong_oracle_app_v1"

    fun loadNotes(ctx: Context): List<NoteEntry> {
        // A missing key falls back to "[]", so the first load returns an empty list.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("notes", "[]") ?: "[]"
        val out = mutableListOf<NoteEntry>()
        // Malformed JSON leaves whatever was parsed so far.
        runCatching {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                // Elements that are not JSON objects are skipped rather than failing the load.
                val obj = array.optJSONObject(i) ?: continue
                out.add(
                    NoteEntry(
                        id = obj.optString("id"),
                        date = obj.optString("date"),
                        text = obj.optString("text"),
                    ),
                )
            }
        }
        return out
    }

    fun saveNotes(ctx: Context, list: List<NoteEntry>) {
        val arr = JSONArray()
        // Only the first 40 notes are stored.
        for (entry in list.take(40)) {
            arr.put(
                JSONObject().apply {
                    put("id", entry.id)
                    put("date", entry.date)
                    put("text", entry.text)
                },
            )
        }
        // apply commits asynchronously, but a loadNotes in the same process already sees the new
        // value.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("notes", arr.toString()).apply()
    }
}
