/*
 * File-private record that groups the four text fields of one omen.
 */
package space.garbedex.wolong

private data class DailyOmen(
    val title: String,
    val badge: String,
    val insight: String,
    val action: String,
)
