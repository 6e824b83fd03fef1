/*
 * Holds one note as an id, a date and its text, all kept as plain strings.
 */
package space.garbedex.wolong

data class NoteEntry(
    val id: String,
    val date: String,
    val text: String,
)
