/*
 * Holds a pair of nullable identifier strings, duid and ouid, as a value type.
 */
package app.track.model

data class StdId (
    val duid: String?,
    val ouid: String?)
